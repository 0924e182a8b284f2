public class Simulation
{
   private RaceState config;

   boolean started;
   boolean finished;

   long time;
   long finishTime;
   long resultTime;
   long reactionTime;

   long[] state;
   long[] prevState;
   long[] derivatives;
   long[] scratch;

   long finalDriveRatio;
   long rpmPerSpeed;

   long drag;
   long friction;
   long mass;
   long massFactor;

   short gearLimit;
   short gear;

   long steering;
   long lateralOffset;
   int corrections;

   boolean active;

   short torqueCurveSize;

   long[] torqueCurveRpms;
   long[] torqueCurveTorques;

   long boost;
   long[] gearRatios;

   long prevDistance;
   long prevLateralPosition;
   long prevSpeed;

   long[] milestones;
   boolean[] milestoneReached;

   boolean[] failureFlags;
   boolean[] failureHandled;
   long[] timers;

   int chuteState;
   int side;
   int reactionStage;

   long peakRpm;

   boolean autoMode;

   public Simulation( RaceState config )
   {
      this.config = config;
      state = new long[ 6 ];
      prevState = new long[ 6 ];
      derivatives = new long[ 6 ];
      scratch = new long[ 6 ];
      milestoneReached = new boolean[ 13 ];
      milestones = new long[ 13 ];
      failureFlags = new boolean[ 2 ];
      failureHandled = new boolean[ 2 ];
      timers = new long[ 2 ];
      autoMode = false;
   }

   /**
    * Sets up a run from config; state slots are 0 and 1 position, 2 and 3 velocity, 4 rpm, 5
    * heading.
    */
   void reset()
   {
      state[ 1 ] = state[ 0 ] = 0;
      state[ 3 ] = state[ 2 ] = 0;
      state[ 4 ] = FixedMath.toFixed( 1000L );
      state[ 5 ] = 0;
      rpmPerSpeed = multiply( 6283185L, 370000L );
      rpmPerSpeed = 60 * reciprocal( rpmPerSpeed );
      finalDriveRatio = 4400000;
      rpmPerSpeed = multiply( finalDriveRatio, rpmPerSpeed );
      mass = config.carMass;
      long dragCoefficient = config.carDragCoefficient;
      long frontalArea = config.carFrontalArea;
      long airDensity = 1290000L;
      massFactor = reciprocal( mass );
      friction = 30 * dragCoefficient;
      torqueCurveSize = config.torqueCurveSize;
      torqueCurveRpms = config.torqueCurveRpmsRow;
      torqueCurveTorques = config.torqueCurveTorquesRow;
      boost = config.baseBoost;
      gearLimit = config.gearLimit;
      gear = 0; // gear is set to the start.
      gearRatios = config.gearRatiosRow;
      steering = 0;
      lateralOffset = 0;
      corrections = 0;
      // Outside auto mode there is an even chance of starting with one steering correction already
      // applied.
      if ( !autoMode )
      {
         int num100 = FixedMath.randomRange( 100 );
         if ( num100 <= 50 )
         {
            corrections = 1;
            lateralOffset = -50 * 1000;
         }
      }

      drag = multiply( airDensity, multiply( dragCoefficient, frontalArea ) ) / 2;

      time = finishTime = resultTime = reactionTime = 0;
      started = false;
      finished = false;
      prevDistance = prevLateralPosition = prevSpeed = 0L;

      failureFlags[ 0 ] = false;
      failureFlags[ 1 ] = false;
      failureHandled[ 0 ] = false;
      failureHandled[ 1 ] = false;
      timers[ 0 ] = 0;
      timers[ 1 ] = 0;

      for ( int i = 0; i < 13; i++ )
      {
         milestoneReached[ i ] = false;
         milestones[ i ] = 0L;
      }

      reactionStage = 0;
      chuteState = 0;
      side = 1;
      peakRpm = 0;
      active = true;
   }

   /**
    * A triangular ramp: 876 adds 49971, 1753 adds 100000, 3506 adds 0. Values above 3506 add
    * nothing.
    */
   void applyBurnout( long holdTime ) // Input ranges over 0 to 3506; the effect peaks at 1753.
   {
      long multiplier = 0;
      if ( holdTime <= 1753L )
      {
         multiplier = 100000 * holdTime / 1753;
      }
      else if ( holdTime <= 3506L )
      {
         multiplier = 100000 - 100000 * ( holdTime - 1753 ) / 1753;
      }
      boost += multiplier;
   }

   long getDistance()
   {
      return state[ 0 ];
   }

   long getLateralPosition()
   {
      return state[ 1 ];
   }

   long getSpeed()
   {
      // Scales state[2] by 2.237 (m/s to mph).
      return multiply( state[ 2 ], 2237000 );
   }

   long getRpm()
   {
      return state[ 4 ];
   }

   /**
    * Values outside the table clamp to its end entries; torqueCurveRpms must be ascending with at
    * least torqueCurveSize entries.
    */
   long lookupTorque( long rpm )
   {
      short size = torqueCurveSize;
      if ( rpm <= torqueCurveRpms[ 0 ] )
      {
         return torqueCurveTorques[ 0 ];
      }
      if ( rpm >= torqueCurveRpms[ size - 1 ] )
      {
         return torqueCurveTorques[ size - 1 ];
      }
      int hi;
      // Finds the first entry at or above rpm; the clamps above guarantee one exists before size.
      for ( hi = 1; hi < size && rpm > torqueCurveRpms[ hi ]; hi++ ) ;
      int lo = hi - 1;
      // Linearly interpolate between the two points on the curve
      long frac = divide( rpm - torqueCurveRpms[ lo ], torqueCurveRpms[ hi ] - torqueCurveRpms[ lo ] );
      return torqueCurveTorques[ lo ] + multiply( frac, ( torqueCurveTorques[ hi ] - torqueCurveTorques[ lo ] ) );
   }

   /**
    * Returns the vector's length, the speed. Near-zero vectors return 0, so callers never divide
    * by a zero length.
    */
   long computeLength( long vx, long vy )
   {
      // Approximates the vector length as max * (1 + (min / max)^2 / 2).

      if ( multiply(vx, vx) + multiply(vy, vy) <= 100 )
      {
         return 0;
      }
      long absVx = Math.abs( vx );
      long absVy = Math.abs( vy );

      long a, b;

      if ( absVy > absVx )
      {
         a = absVy;
         b = absVx;
      }
      else
      {
         a = absVx;
         b = absVy;
      }

      // Putting the larger component in the divisor keeps the ratio at most one, where the
      // approximation holds.
      long ratio = divide( b, a );

      return multiply( a, 1000000 + multiply( ratio, ratio ) / 2 );
   }

   void integrate( long[] v )
   {
      // Updates rpm from the current speed and re-aims the velocity along the heading.
      long vx = v[ 2 ];
      long vy = v[ 3 ];

      long speed = computeLength( vx, vy );

      long gearRatio = gearRatios[ gear ];

      long rpm = multiply( speed, multiply( gearRatio, rpmPerSpeed ) );

      // Keep rpm inside the table's range.
      if ( rpm < torqueCurveRpms[ 0 ] )
      {
         rpm = torqueCurveRpms[ 0 ];
      }
      if ( rpm > torqueCurveRpms[ torqueCurveSize - 1 ] )
      {
         rpm = torqueCurveRpms[ torqueCurveSize - 1 ];
      }

      // rpm is overwritten every step from speed and the current gear ratio, so adjustRpm
      // changes only last until the next step.
      v[ 4 ] = rpm;

      if ( !autoMode )
      {
         if ( active )
         {
            if ( corrections < 2 )
            {
               // Each step there is a 1 in 200 chance each way of a steering jolt, at most two per
               // run including the one from reset.
               int offsetNum = FixedMath.randomRange( 200 );
               if ( offsetNum == 1 )
               {
                  lateralOffset += 50 * 1000;
                  corrections++;
               }
               else if ( offsetNum == 2 )
               {
                  lateralOffset -= 50 * 1000;
                  corrections++;
               }
            }
         }
      }

      if ( active )
      {
         // The heading accumulates; lateralOffset is cleared after use so each jolt acts once.
         long heading = v[ 5 ] + steering + lateralOffset;
         v[ 5 ] = heading;
         // Approximate cosine and sine of the heading.
         long cos = 1000000 - ( 4 * multiply( heading, heading ) / 7 );
         long sin = heading;

         v[ 2 ] = multiply( speed, cos );
         v[ 3 ] = multiply( speed, sin );
         lateralOffset = 0;
      }
   }

   void computeDerivatives( long[] v, long[] deriv )
   {
      // deriv receives the time derivative of each of the six slots of v.

      long posX = v[ 0 ];
      long posY = v[ 1 ];
      long vx = v[ 2 ];
      long vy = v[ 3 ];
      long rpm = v[ 4 ];
      long heading = v[ 5 ];

      long speedSquared = multiply( vx, vx ) + multiply( vy, vy );

      long speed = computeLength( vx, vy );

      // Approximate cosine and sine of the heading.
      long cos = 1000000 - ( 4 * multiply( heading, heading ) / 7 );
      long sin = heading;

      long torque = 0;
      if ( !finished && !failureFlags[ 0 ] && !failureFlags[ 1 ] )
      {
         torque = lookupTorque( rpm );
      }

      long force = multiply( torque, multiply( finalDriveRatio, multiply( gearRatios[ gear ], divide( boost, 370000L ) ) ) )
                   - multiply( friction, speed ) - multiply( drag, speedSquared );

      // After a crash, lateral motion, rpm and heading stop changing; only forward motion
      // continues.
      if ( failureFlags[ 1 ] ) // crash failure mode
      {
         deriv[ 0 ] = v[ 2 ];
         deriv[ 1 ] = 0;
         deriv[ 2 ] = multiply( multiply( cos, force ), massFactor );
         deriv[ 3 ] = 0;
         deriv[ 4 ] = 0;
         deriv[ 5 ] = 0;
      }
      else
      {
         deriv[ 0 ] = v[ 2 ];
         deriv[ 1 ] = v[ 3 ];
         deriv[ 2 ] = multiply( multiply( cos, force ), massFactor );
         deriv[ 3 ] = multiply( multiply( sin, force ), massFactor );
         deriv[ 4 ] = 0;
         deriv[ 5 ] = 0;
      }
   }

   /* Advances the simulation by one Euler step of dt. */
   void step( long dt )
   {
      prevDistance = state[ 0 ];
      prevLateralPosition = state[ 1 ];
      prevSpeed = getSpeed();

      for ( int i = 0; i < 6; i++ )
      {
         prevState[ i ] = state[ i ];
      }

      computeDerivatives( state, derivatives );

      long h = dt;

      for ( int i = 0; i < 4; i++ )
      {
         prevState[ i ] = state[ i ] + multiply( h, derivatives[ i ] );
      }
      for ( int i = 0; i < 4; i++ )
      {
         state[ i ] = prevState[ i ];
      }
      integrate( state );

      // Handle failures and special state transitions
      if ( failureFlags[ 1 ] && ! failureHandled[ 1 ] )
      {
         System.out.println( "CRASH: Handling Crash in integrator" );
         onCrash();
         failureHandled[ 1 ] = true;
      }
      if ( failureFlags[ 0 ] && ! failureHandled[ 0 ] )
      {
         onFailure();
         failureHandled[ 0 ] = true;
      }

      // Advance internal time by dt
      time += dt;

      // Check if we yet hit a milestone
      checkMilestones( dt );

      if ( chuteState == 1 )
      {
         // The chute state changes once velocity falls below 10 in fixed point; drag was already
         // raised by triggerChute.
         if ( state[ 2 ] < 10000000L )
         {
            System.out.println( "Chute drops!" );
            chuteState = 2;
         }
      }
   }

   void setDistance( long distance )
   {
      // The stored value is always zero or negative, whatever the sign of the argument.
      state[ 0 ] = -Math.abs( distance );
   }

   // Reset race state
   void resetState()
   {
      state[ 1 ] = state[ 0 ] = 0;
      state[ 3 ] = state[ 2 ] = 0;
      state[ 4 ] = FixedMath.toFixed( 1000L );
      state[ 5 ] = 0;
      reactionStage = 0;
   }

   /**
    * This method runs a full simulation of the race with a fixed time step.
    * The milestone times are stored as they are reached. Note that this method
    * runs the reset() method on its own, so any previous data is lost.
    * <p/>
    * No user interface processing is undertaken.
    */
   void runSimulation()
   {
      // Auto mode turns off the random steering jolts so the opponent run is repeatable.
      autoMode = true;
      long simulationTimestep = 100000L;
      int numFrames = 0;
      reset();

      config.computeOpponentTimes();

      // Loops until position passes the time limit; if it never does, this does not end.
      while ( !hasFinished() )
      {
         step( simulationTimestep );
         boolean didShift = false;

         didShift = shouldShift();

         System.out.println( "Opponent: time = " + time );

         if ( didShift )
         {
            System.out.println( "AI SHIFTED: time = " + time + ", and RPM = " + FixedMath.fixedToWhole( getRpm() ) );
         }
      }
      System.out.println( "Opponent: time after crossed = " + finishTime );

      computeResultTime( simulationTimestep );

      reactionTime = config.opponentReactionTime;
      System.out.println( "Opponent: reaction time after crossed = " + reactionTime );
      resultTime += reactionTime;

      milestones[ 12 ] = reactionTime;
   }

   // Interpolates the moment the finish line was crossed during the last step
   void computeResultTime( long t )
   {
      resultTime =
      computeMilestoneTime( prevDistance,
                            getDistance(),
                            config.getRaceDistance(),
                            time,
                            t );
   }

   /**
    * Interpolates within the last step: with a step from 100 to 300 crossing 200 and t of 10
    * ending at time 50, the result is 40 plus half of 10, or 45. Equal v1 and v2 leave the ratio
    * to FixedMath.
    */
   static long computeMilestoneTime( long v1,
                                           long v2,
                                           long vM,
                                           long time,
                                           long t )
   {
      return time - t + FixedMath.mulFixed( FixedMath.ratioFixed( ( vM - v1 ), ( v2 - v1 ) ), t );
   }

   /**
    * Records the time (and speed) at which each distance and speed
    * milestone is first passed.
    * <p/>
    * Call this method after calling step() to update milestone flags.
    */
   void checkMilestones( long t )
   {
      long distance, speed;
      distance = getDistance();
      speed = getSpeed();

      if ( milestoneReached[ 0 ] == false )
      {
         if ( distance > 18288000L && prevDistance <= 18288000L )
         {
            milestones[ 0 ] = computeMilestoneTime( prevDistance, distance,
                                                    18288000L, time, t );
            // Here the same interpolation gives the speed at the crossing rather than the time.
            milestones[ 1 ] = computeMilestoneTime( prevDistance, distance,
                                                    18288000L, speed, speed - prevSpeed );
            milestoneReached[ 0 ] = true;
            milestoneReached[ 1 ] = true;
         }
      }
      else if ( milestoneReached[ 2 ] == false )
      {
         if ( distance > 100584000L && prevDistance <= 100584000L )
         {
            milestones[ 2 ] = computeMilestoneTime( prevDistance, distance,
                                                    100584000L, time, t );
            milestones[ 3 ] = computeMilestoneTime( prevDistance, distance,
                                                    100584000L, speed, speed - prevSpeed );
            milestoneReached[ 2 ] = true;
            milestoneReached[ 3 ] = true;
         }
      }
      else if ( milestoneReached[ 4 ] == false )
      {
         if ( distance > 201168000L && prevDistance <= 201168000L )
         {
            milestones[ 4 ] = computeMilestoneTime( prevDistance, distance,
                                                    201168000L, time, t );
            milestones[ 5 ] = computeMilestoneTime( prevDistance, distance,
                                                    201168000L, speed, speed - prevSpeed );
            milestoneReached[ 4 ] = true;
            milestoneReached[ 5 ] = true;
         }
      }
      else if ( milestoneReached[ 6 ] == false )
      {
         if ( distance > 304800000L && prevDistance <= 304800000L )
         {
            milestones[ 6 ] = computeMilestoneTime( prevDistance, distance,
                                                    304800000L, time, t );
            milestones[ 7 ] = computeMilestoneTime( prevDistance, distance,
                                                    304800000L, speed, speed - prevSpeed );
            milestoneReached[ 6 ] = true;
            milestoneReached[ 7 ] = true;
         }
      }
      else if ( milestoneReached[ 10 ] == false )
      {
         if ( distance > 402336000L && prevDistance <= 402336000L )
         {
            milestones[ 10 ] = computeMilestoneTime( prevDistance, distance,
                                                     402336000L, time, t );
            milestones[ 11 ] = computeMilestoneTime( prevDistance, distance,
                                                     402336000L, speed, speed - prevSpeed );
            milestoneReached[ 10 ] = true;
            milestoneReached[ 11 ] = true;
         }
      }

      // Speed marks are tracked apart from the distance ones and can be recorded in the same step.
      if ( milestoneReached[ 8 ] == false )
      {
         if ( speed > 60000000L && prevSpeed <= 60000000L )
         {
            milestones[ 8 ] = computeMilestoneTime( prevSpeed, speed,
                                                    60000000L, time, t );
            milestoneReached[ 8 ] = true;
         }
      }
      else if ( milestoneReached[ 9 ] == false )
      {
         if ( speed > 100000000L && prevSpeed <= 100000000L )
         {
            milestones[ 9 ] = computeMilestoneTime( prevSpeed, speed,
                                                    100000000L, time, t );
            milestoneReached[ 9 ] = true;
         }
      }
   }

   // Adds the reaction time to the recorded milestones
   void updateReactions()
   {
      // Only marks already reached (above zero) are shifted; 0 and the speed values in 1, 3, 5, 7
      // and 11 are left as they are.
      milestones[ 12 ] = reactionTime;

      if ( milestones[ 2 ] > 0 )
      {
         milestones[ 2 ] += reactionTime;
      }
      if ( milestones[ 4 ] > 0 )
      {
         milestones[ 4 ] += reactionTime;
      }
      if ( milestones[ 6 ] > 0 )
      {
         milestones[ 6 ] += reactionTime;
      }
      if ( milestones[ 8 ] > 0 )
      {
         milestones[ 8 ] += reactionTime;
      }
      if ( milestones[ 9 ] > 0 )
      {
         milestones[ 9 ] += reactionTime;
      }
      if ( milestones[ 10 ] > 0 )
      {
         milestones[ 10 ] += reactionTime;
      }
   }

   boolean hasFinished()
   {
      if ( getDistance() > config.getRaceDistance() )
      {
         finishTime = time;
         return true;
      }
      return false;
   }

   /**
    * Only the first two gears have shift points; later gears never shift on their own.
    */
   private boolean shouldShift()
   {
      if ( gear == 0 )
      {
         if ( getRpm() > config.shiftRpms[ 0 ] )
         {
            return nextGear();
         }
      }
      else if ( gear == 1 )
      {
         if ( getRpm() > config.shiftRpms[ 1 ] )
         {
            return nextGear();
         }
      }
      return false;
   }

   /**
    * In the last gear a shift request deploys the chute instead and reports false.
    */
   boolean nextGear()
   {
      if ( gear < gearLimit - 1 )
      {
         gear++;
         return true;
      }
      triggerChute();
      return false;
   }

   void triggerChute()
   {
      // Deploy the chute once, raising drag
      if ( chuteState == 0 )
      {
         chuteState = 1;
         // Multiplying drag once; the chuteState check stops repeated calls from compounding it.
         drag *= 30;
      }
   }

   // Switch the chute's side between 1 and -1, returning the previous side
   int toggleSide()
   {
      int previousSide = side;
      if ( side == 1 )
      {
         side = -1;
      }
      else
      {
         side = 1;
      }
      return previousSide;
   }

   /**
    * Mode 1 raises rpm to 1000 plus delta times 10, capped at 11000 in fixed point; mode 2 drops
    * from the recorded peak by delta times 2, floored at 1000. Other values do nothing.
    */
   void adjustRpm( long delta, int mode )
   {
      // Raise rpm, remembering the peak
      if ( mode == 1 )
      {
         long rpm = 1000000000L + delta * 10000000L;
         if ( rpm > 11000000000L )
         {
            rpm = 11000000000L;
         }
         if ( rpm > peakRpm )
         {
            peakRpm = rpm;
         }
         state[ 4 ] = rpm;
      }
      // Drop rpm from the peak
      else if ( mode == 2 )
      {
         long rpm = peakRpm - delta * 2000000L;
         if ( rpm < 1000000000L )
         {
            rpm = 1000000000L;
         }
         state[ 4 ] = rpm;
      }
   }

   void onCrash()
   {
      failureFlags[ 1 ] = true;
      active = false;
      state[ 3 ] = 0;
      state[ 5 ] = 0;
      // Crashing raises friction twentyfold, on top of zeroing lateral motion.
      friction *= 20;
   }

   void onFailure()
   {
      failureFlags[ 0 ] = true;
      active = false;
      state[ 3 ] = 0;
      state[ 5 ] = 0;
   }

   // Fixed-point math convenience functions
   private static long multiply( long a, long b )
   {
      return FixedMath.mulFixed( a, b );
   }

   private static long divide( long a, long b )
   {
      return FixedMath.ratioFixed( a, b );
   }

   private static long reciprocal( long a )
   {
      return FixedMath.reciprocalFixed( a );
   }
}
