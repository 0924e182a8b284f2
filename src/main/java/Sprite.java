/*
 * Draws animated sprites from strip images, each image holding a grid of cells laid out in
 * columns. The per-strip arrays, indexed by frameIndex, give each strip's cell size, column count
 * and frame count, and currentFrame picks the cell within that strip. playSequence loads a list of
 * cell numbers. Each paint call then advances that list frameStep times through advanceSequence,
 * clips the screen to the cell, and draws the whole strip shifted so the cell sits at posX, posY.
 * paintSimple instead reads the sequence as indices of whole images and draws the chosen image
 * unclipped.
 */
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
{
   Image[] frames;
   int numFrames;
   /**
    * Index into frames and into every per-strip array below; the getters and the row/column math
    * all read the entry at this index.
    */
   int frameIndex;

   int posX;
   int posY;

   /**
    Frame dimensions, one entry per strip image.
    */
   int [] widths;
   int [] heights;

   /**
    Starting X position of the frame within the strip image. See setImage.
    */
   int [] frameXs;

   /**
    The number of columns in the image strip. Used to compute which row to draw frame from.
    See setImage().
    */
   int [] columns;

   int [] frameLengths;

   /**
    * Cell number within the current strip, counted row by row; setFrame keeps it between 0 and
    * frameLength - 1.
    */
   int currentFrame;

   /**
    * Number of sequence steps taken per paint call; 0 freezes paint on its current cell, and
    * advanceFrame turns a negative value into 0.
    */
   int frameStep;

   boolean playing;
   boolean looping;
   boolean stopped;

   int[] sequence;
   int[] baseSequence;
   int[] nextSequence;
   int sequenceStep;
   int sequenceLength;
   int sequencePos;
   /**
    * When true, the next advanceSequence call steps at once, ignoring frameTimer, and wraps past
    * the end even when not looping.
    */
   boolean advance;
   boolean sequenceEnded;
   int frameTimer;
   int frameDelay;

   GameCanvas canvas; // Used for its screen width and height.

   boolean active;

   boolean flipEnabled;
   int [] flipFlags;
   /**
    * Position in flipFlags, moved one place on each paint call and wrapped to 0 at its end.
    */
   int flipPos;

   /**
    Constructor to create an empty sprite to be set with setFrames, or setImage later.
    */
   public Sprite( GameCanvas canvas )
   {
      this.canvas = canvas;
      frames = null;
      numFrames = 0;
      widths = null;
      heights = null;
      frameXs = null;
      columns = null;
      frameLengths = null;

      flipEnabled = false;
   }

   /**
    @param frameX Starting X position of the frame within the strip image.
    */
   void setImage( Image image,
                  int frameWidth,
                  int frameHeight,
                  int frameX, // Starting X position of the frame within the strip image.
                  int columns,
                  int frameLength )
   {
      // numFrames must be 1 before allocateArrays runs, because that method sizes every per-strip
      // array from it.
      this.numFrames = 1;
      allocateArrays();
      this.frameIndex = 0;
      this.frames[ 0 ] = image;
      this.widths[ 0 ] = frameWidth;
      this.heights[ 0 ] = frameHeight;
      this.frameXs[ 0 ] = frameX;
      this.columns[ 0 ] = columns;
      this.frameLengths[ 0 ] = frameLength;
      this.active = true;
      this.playing = false;

      System.gc(); // collect unused arrays
   }

   void setFrames( Image[] frames, // Strip images.
                   int[] frameWidths,
                   int[] frameHeights,
                   int[] frameXs,
                   int[] columns, // array of integers containing number of columns in the image strip.
                   int[] frameLengths )
   {
      this.numFrames = frames.length;
      // The arrays are kept by reference, not copied, so later changes by the caller show up here;
      // each must have at least frames.length entries.
      this.frames = frames;
      this.widths = frameWidths;
      this.heights = frameHeights;
      this.frameXs = frameXs;
      this.columns = columns;
      this.frameLengths = frameLengths;
      this.active = true;
      this.playing = false;
      this.frameIndex = 0;
   }

   protected void allocateArrays()
   {
      this.frames = new Image[ numFrames ];
      this.widths = new int[ numFrames ];
      this.heights = new int[ numFrames ];
      this.frameXs = new int[ numFrames ];
      this.columns = new int[ numFrames ];
      this.frameLengths = new int[ numFrames ];
   }

   int getWidth()
   {
      return widths[ frameIndex ];
   }

   int getHeight()
   {
      return heights[ frameIndex ];
   }

   private int getRow()
   {
      // Example: currentFrame 5 in a strip with 4 columns gives row 1 and column 1.
      return currentFrame / columns[ frameIndex ];
   }

   private int getColumn()
   {
      return currentFrame % columns[ frameIndex ];
   }

   private int getFrameLength()
   {
      return frameLengths[ frameIndex ];
   }

   void setFrame( int currentFrame ) throws Exception
   {
      // Out-of-range frames throw; paint catches the exception and skips drawing for that call.
      if ( currentFrame < 0
            || currentFrame > getFrameLength() - 1 )
      {
         throw new Exception( "EXCEPTION: Sprite.setFrame: incorrect frame number: " + currentFrame );
      }
      this.currentFrame = currentFrame;
   }

   boolean isActive()
   {
      return active;
   }

   void setActive( boolean value )
   {
      this.active = value;
   }

   void setPlaying( boolean value )
   {
      this.playing = value;
      // Starting playback also turns looping on, and stopping it turns looping off.
      this.setLooping( value );
   }

   boolean isPlaying()
   {
      return this.playing;
   }

   void setLooping( boolean value )
   {
      this.looping = value;
   }

   boolean isLooping()
   {
      return this.looping;
   }

   void playSequence( int[] sequence, int frameDelay )
   {
      this.setPlaying( true );
      this.advance = true;
      this.sequenceEnded = false;
      this.sequence = sequence;

      this.baseSequence = sequence;
      this.nextSequence = null;

      this.sequenceStep = 1;
      this.sequenceLength = this.sequence.length;

      // Starting on the last entry with advance set makes the first advanceSequence call wrap to
      // entry 0, so playback opens on the sequence's first frame.
      this.sequencePos = sequenceLength - 1;
      this.frameDelay = frameDelay;
      this.frameTimer = this.frameDelay; // Start at the delay so the first tick advances.
      this.frameStep = 1;

      this.currentFrame = this.sequence[ this.sequencePos ];

      this.setStopped( false );
   }

   protected boolean advanceSequence() throws Exception
   {
      if ( isPlaying() )
      {
         frameTimer++;
         // Example: with frameDelay 3 and the timer reset to 0, a step happens on every third
         // call.
         if ( frameTimer >= frameDelay || advance )
         {
            frameTimer = 0;
            sequencePos++;
            if ( sequencePos >= sequenceLength )
            {
               // Past the end, the position wraps when looping; otherwise a stopped sprite
               // deactivates and reports false, and an unstopped one holds the last entry.
               if ( isLooping() || advance )
               {
                  sequencePos = 0;
               }
               else
               {
                  if ( this.isStopped() )
                  {
                     this.setActive( false );
                     this.setPlaying( false );
                     return false;
                  }
                  else
                  {
                     sequencePos = sequenceLength - 1;
                  }
               }
            }
            this.setFrame( this.sequence[ sequencePos ] );

            advance = false;
         }
      }
      return true;
   } // end protected boolean advanceSequence() throws Exception

   protected boolean advanceFrame() throws Exception
   {
      if ( frameStep < 0 )
      {
         frameStep = 0;
      }
      if ( this.isPlaying() )
      {
         // Here sequence entries are image indices, not cell numbers, and the position wraps by
         // modulo, so a large frameStep still lands inside the sequence.
         sequencePos += frameStep;
         if ( sequencePos >= sequenceLength )
         {
            sequencePos = sequencePos % sequenceLength;
         }
         frameIndex = sequence[ sequencePos ];
         advance = false;
      }

      return true;
   } // end protected boolean advanceFrame() throws Exception

   void paintSimple( Graphics g )
   {
      if ( ! isActive() )
      {
         return;
      }
      try
      {
         advanceFrame();
         g.drawImage( frames[ frameIndex ], posX, posY, Graphics.TOP | Graphics.LEFT );
      }
      catch ( Exception e )
      {
         System.out.println( "Some sort of error in sprite paintSimpleMultiImageAnim" );
      }
   }

   void paint( Graphics g )
   {
      if ( ! isActive() )
      {
         return;
      }
      int widthCrop = 0;
      int heightCrop = 0;
      boolean visible = true;

      // -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+
      if ( posX < 0 )
      {
         // Parts above or left of the screen are cut off the clip. Example: posX -5 with width 20
         // gives a clip starting at x 0 that is 15 wide.
         widthCrop = -posX;
      }
      if ( posY < 0 )
      {
         heightCrop = -posY;
      }
      // -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+ -+

      // The strip image is clipped to the current cell and shifted so that cell lands at posX, posY.
      try
      {
         if ( this.flipEnabled )
         {
            this.flipPos++;
            if ( this.flipPos >= this.flipFlags.length )
            {
               this.flipPos = 0;
            }
         }
         // Each pass can end the sequence; a false result means the sprite has just deactivated,
         // so nothing is drawn.
         for ( int i = 0; i < frameStep; i++ )
         {
            visible = advanceSequence();
            if ( ! visible )
            {
               return;
            }
         }
         // Drawing at posX minus col times width, and posY minus row times height, shifts the
         // strip so the chosen cell's top-left corner lands on posX, posY; the clip hides the
         // other cells.
         int row = getRow();
         int col = getColumn();

         if ( visible )
         {
            g.setClip( posX < 0
                       ? 0
                       : posX, posY < 0
                         ? 0
                         : posY, getWidth() - widthCrop, getHeight() - heightCrop );

            if ( this.flipEnabled )
            {
               System.out.println( "Using nokia flips with flip: " + this.flipFlags[ this.flipPos ] );
               // The value taken from flipFlags is passed as the DirectGraphics manipulation
               // argument.
               DirectUtils.getDirectGraphics( g ).drawImage( frames[ frameIndex ],
                                                             posX - col * getWidth(),
                                                             posY - row * getHeight(),
                                                             Graphics.TOP | Graphics.LEFT,
                                                             this.flipFlags[ this.flipPos ] );
            }
            else
            {
               g.drawImage( frames[ frameIndex ],
                            posX - col * getWidth(),
                            posY - row * getHeight(),
                            Graphics.TOP | Graphics.LEFT );
            }

            // Restores a full-screen clip so that later drawing by other code is not cut to this
            // cell.
            g.setClip( 0, 0, canvas.getWidth(), canvas.getHeight() );

            // Marks the end of a pass once the last entry has been drawn. A pending nextSequence
            // then replaces the sequence, parked on its last entry so that the next looping step
            // wraps to its start.
            if ( isPlaying() && this.sequencePos == this.sequenceLength - 1 )
            {
               this.sequenceEnded = true;

               // Synchronize the next sequence we were told to go to
               if ( nextSequence != null )
               {
                  sequence = nextSequence;
                  sequenceLength = nextSequence.length;
                  sequencePos = sequenceLength - 1;
               }
            }
         }
      }
      catch ( Exception e )
      {
         System.out.println( "Some sort of error in sprite paint" );
      }
   } // protected void paint( Graphics g )

   void setStopped( boolean value )
   {
      this.stopped = value;
   }

   boolean isStopped()
   {
      return this.stopped;
   }
} // End Sprite
