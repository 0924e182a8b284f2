/*
 * Holds per-car physics and scoring tables, the player's persisted record and settings, the
 * opponent timings for one race, and the game's display texts. The constructor loads saved state
 * from a record store, which needs the midlet reference already set, then builds the texts.
 * applyCarStats copies the row for carIndex from the static tables into per-car fields,
 * computeOpponentTimes picks the opponent's shift points and reaction time, and saveResultPoints
 * updates the score and counters that saveState writes back. serializeState and deserializeState
 * share one field order that the stored record depends on.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/*
 *
 * The RaceState class handles the persistent race data
 */

public class RaceState {

    // car names
    static final String[] carNames = {
	"1932 Ford",
	"1970 Cuda",
	"Rick Delano Pro-Stock",
	"Lou Harmon Pro-Mod",
	"Walt Brenner Funny Car",
	"Northwind Dragster Top-fuel"
    };

    /**
     * Read by getCarDescription with the same index as carNames.
     */
    static final String[] carDescriptions = {
	"1932 Ford: A Famed Classic!",
	"1970 Cuda: Stompin' Stock!",
	"Rick Delano: Pro-Stock",
	"Lou Harmon: Pro-Mod",
	"Walt Brenner: Funny Car",
	"Northwind Dragster: Top-fuel"
    };

    /**
     * Values are six-decimal fixed point as in FixedMath, so 1400000000 is 1400.0; each of these
     * per-car tables has six rows indexed by carIndex in carNames order.
     */
    static final long[] carMasses = {
	1400000000L, 1350000000L, 1082000000L, 1182000000L, 1000000000L, 800000000L 
    };

    static final long[] carDragCoefficients = {
	380000L, 330000L, 330000L, 330000L, 320000L, 310000L 
    };

    static final long[] carFrontalAreas = {
	1672200L, 1858000L, 1579300L, 1672200L, 1579300L, 1579300L 
    };

    // number of points in each car's torque curve
    static final short[] torqueCurveSizes = { 3, 3, 4, 5, 4, 4 };

    // Torque curve rpm points per car, -1 marks an unused point
    static final long[][] torqueCurveRpms = {
        { 1000000000L, 5000000000L, 10000000000L, -1L, -1L },
        { 1000000000L, 5000000000L, 11000000000L, -1L, -1L },
        { 1000000000L, 5500000000L, 11000000000L, 12000000000L, -1L },
        { 1000000000L, 3500000000L, 5500000000L, 11000000000L, 12000000000L },
        { 1000000000L, 5500000000L, 11000000000L, 12000000000L, -1L },
        { 1000000000L, 5500000000L, 11000000000L, 12000000000L, -1L }
    };

    // Torque at each of those rpm points
    static final long[][] torqueCurveTorques = {
        { 509000000L, 584000000L, 0L, -1L, -1L },
        { 540000000L, 630000000L, 0L, -1L, -1L },
        { 1085000000L, 1808000000L, 362000000L, 0L, -1L },
        { 2100000000L, 1900000000L, 2000000000L, 600000000L, 0L },
        { 1492000000L, 2445000000L, 1160000000L, 0L, -1L },
        { 2196000000L, 3661000000L, 1763000000L, 0L, -1L }
    };

    /**
     * Three gears per car; gearRatiosTable entries past that count hold -1000000 (-1.0), so the
     * Ford runs 4.0, 2.0 and 1.0.
     */
    static final short[] gearLimits = { 3, 3, 3, 3, 3, 3 };

    static final long[][] gearRatiosTable = {
        { 4000000L, 2000000L, 1000000L, -1000000L, -1000000L },
        { 4000000L, 2000000L, 1000000L, -1000000L, -1000000L },
        { 2500000L, 1500000L, 1000000L, -1000000L, -1000000L },
        { 2500000L, 1500000L, 1000000L, -1000000L, -1000000L },
        { 2500000L, 1500000L, 1000000L, -1000000L, -1000000L },
        { 1500000L, 1000000L, 500000L, -1000000L, -1000000L }
    };

    /**
     * 0.9 in fixed point for every car, copied into baseBoost by applyCarStats.
     */
    static final long[] baseBoostTable = {
        900000L, 
        900000L, 
        900000L, 
        900000L, 
        900000L, 
        900000L
    };

    // per car: win and loss points for race mode 0, then win and loss points for race mode 1
    static final int[][] pointsTable = { 
	{ 5,    1,    10,   2  },
        { 10,   2,    20,   4  },
        { 30,   6,    80,   16 },
        { 100,  20,   400,  80 },
        { 400,  80,   1600, 320 },
        { 2000, 400, 10000, 2000 }
    };
    
    Image raceCarImage;

    Image trackImage;

    Image logoImage;

    int raceCarImageIndex;
    int raceCarImageCol;
    int selectedIndexA;
    int selectedIndexB;

    // opponent timing values
    // columns: four per difficulty level (Easy, Medium, Hard)
    // Rows: Ford, Cuda, Pro-Stock, Pro-Mod, Funny Car, Dragster
    static final int[][] timingTable = {
        { 3500, 4000, 5750, 5000, 5750, 5000, 5500, 7000, 5500, 7000, 7250, 7000 },
        { 5000, 4000, 5750, 5500, 5750, 5500, 7000, 7000, 7000, 7000, 7500, 8000 },
        { 5000, 4000, 5750, 5500, 5750, 5500, 7000, 7000, 7000, 7000, 7750, 7750 },
        { 5500, 4000, 5750, 5500, 5750, 5500, 7000, 7000, 7000, 7000, 8000, 8000 },
        { 5250, 4000, 6000, 6000, 6000, 6000, 7500, 8000, 7500, 8000, 8750, 9250 },
        { 4500, 4500, 6000, 6000, 6000, 6000, 8250, 8750, 8250, 8750, 9000, 10000 }
    };

    // Index 0 is the opponent's shift rpm out of first gear, index 1 out of second
    long[] shiftRpms;

    // blended from reactionTimeLimits in computeOpponentTimes
    long opponentReactionTime;

    // pairs per difficulty level, blended into opponentReactionTime
    long[] reactionTimeLimits = {
        500000L, 100000L, 200000L, 50000L, 50000L, 0L
    };

    // Current car index (see above tables)
    int carIndex;

    // player stats
    int score;
    /**
     * Counted by saveResultPoints and, with the two names, written out by serializeState.
     */
    int wins;
    int losses;
    int ties;
    String playerName;
    String computerName;

    // game settings
    int raceMode; // 1 selects the second pair of point columns
    int raceType; // 0: 1/4 mile, 1: 1/8 mile.
    int difficultyLevel; // 0: Easy, 1: Medium, 2: Hard.

    // text to display in game
    String helpText;
    String creditsText;
    String copyrightText;
    
    // contains the current car's values
    long carMass;
    long carDragCoefficient;
    long carFrontalArea;
    long carDragArea;
    long baseBoost;
    short torqueCurveSize;
    long[] torqueCurveRpmsRow;
    /**
     * torqueCurveSize tells how many leading entries of these rows are real points; entries after
     * them hold -1.
     */
    long[] torqueCurveTorquesRow;
    short gearLimit;
    long[] gearRatiosRow;

    // midlet reference
    DragSmall midlet;

    /**
     * The midlet is stored first because loadState reads and may set midlet.phoneID; fields
     * loadState cannot restore keep their Java defaults.
     */
    public RaceState(DragSmall midlet) {
        this.midlet = midlet;
        opponentReactionTime = 0;
        shiftRpms = new long[2];
        loadState();
        raceCarImage = null;
        trackImage = null;
        logoImage = null;
        raceCarImageIndex = -1;
        raceCarImageCol = -1;
        selectedIndexA = -1;
        selectedIndexB = -1;
        initTexts();
    }

    /**
     * Must run after carIndex changes, and carIndex must be 0..5 or the lookups throw
     * ArrayIndexOutOfBoundsException; the row fields share arrays with the static tables rather
     * than copying them.
     */
    void applyCarStats() {
        carMass = carMasses[carIndex];
        carDragCoefficient = carDragCoefficients[carIndex];
        carFrontalArea = carFrontalAreas[carIndex];
        // Product of drag coefficient and frontal area in fixed point, e.g. 380000 * 1672200 /
        // 1000000 = 635436 for the Ford.
        carDragArea = FixedMath.mulFixed(carDragCoefficient, carFrontalArea);
        torqueCurveSize = torqueCurveSizes[carIndex];
        torqueCurveRpmsRow = torqueCurveRpms[carIndex];
        torqueCurveTorquesRow = torqueCurveTorques[carIndex];
        baseBoost = baseBoostTable[carIndex];
        gearLimit = gearLimits[carIndex];
        gearRatiosRow = gearRatiosTable[carIndex];
    }

    // race distance in fixed point
    long getRaceDistance() {
        // 402.336 is a quarter mile in metres; any raceType other than 0 gets the eighth-mile
        // value, exactly half.
        if (raceType == 0) {
            return 402336000L; // quarter mile
        } else {
            return 201168000L; // 1/8 mile
        }
    }

    void saveResultPoints(int result) {

        // result: 0 for win, 1 for loss, 2 for tie
        int idx = 0;
        // raceMode 1 uses columns 2 and 3 of pointsTable; any other mode uses columns 0 and 1.
        if (raceMode == 1) {
            idx = 2;
        }

        System.out.println("In saveResultPoints: idx and currentCarIndex = " + idx + ", " + carIndex);
        int pointsTemp = 0;
        if (result == 0) {
            pointsTemp = pointsTable[carIndex][idx];
            wins++;
        } else if (result == 1) {
            pointsTemp = pointsTable[carIndex][idx + 1];
            losses++;
        } else {
            // tie.
            pointsTemp = (pointsTable[carIndex][idx] + pointsTable[carIndex][idx + 1]) / 2;
            ties++;
        }

        // Only memory changes here; saveState must be called for the new totals to persist.
        score += pointsTemp;
    }

    static String replaceSubstring(String source, String search, String replace) {

        if (source == null || search == null) {
            return source;
        }

        // Only the first match is replaced, e.g. replacing "a" in "banana" with "o" gives
        // "bonana"; an empty search puts replace in front of source.
        int indexOf = source.indexOf(search);
        if (indexOf < 0) {
            // source string does not contain search string!
            return source;
        }

        String prefix = source.substring(0, indexOf);
        if (prefix == null) {
            prefix = "";
        }

        String suffix = source.substring(indexOf + search.length());
        if (suffix == null) {
            suffix = "";
        }

        return prefix + replace + suffix;

    }
    
    void computeOpponentTimes() {
        System.out.println("current difficultyLevel is " + difficultyLevel);
    	 
    	int difficulty;
		int currentCarIndex;
		currentCarIndex = getCarIndex();
		
		// Each draw is a fraction from 0 to 1000000 used as a blend weight: x for the first shift
		// point, y for the second, z for the reaction time.
		long x = FixedMath.nextFloat();
		long y = FixedMath.nextFloat();
		long z = FixedMath.nextFloat();
		int difficultyCap = FixedMath.randomRange(10);

        // difficultyCap is 1..10; at Easy, 7 or 8 raise this race to Medium and 9 or 10 to Hard,
        // while at Medium 7 through 10 raise it to Hard; difficultyLevel itself is never changed
        // here.
        difficulty = difficultyLevel;

		// randomly bump up the difficulty
		// (unless already at maximum).
		if (difficultyLevel == 0) {
			if (difficultyCap>=7) {
				difficulty = 1;
			}
			if (difficultyCap>=9) {
				difficulty = 2;
			}
		} else if (difficultyLevel == 1) {
			if (difficultyCap>=7) {
				difficulty = 2;
			}
		}
		// else: leave it unchanged.
		
		switch(difficulty) {
            case 0:
                // Level n reads timingTable columns 4n and 4n+2 for the first shift point and 4n+1
                // and 4n+3 for the second. For the Ford at Easy with x = 250000, 3500 and 5750
                // blend to 0.25 * 3500 + 0.75 * 5750 = 5187.5, stored as 5187500000.
                shiftRpms[0] = getBlendedValue(timingTable[currentCarIndex][0],
                        timingTable[currentCarIndex][2],
                        x, true);
                shiftRpms[1] = getBlendedValue(timingTable[currentCarIndex][1],
                        timingTable[currentCarIndex][3],
                        y, true);
                // For level n, opponentReactionTime blends reactionTimeLimits[2n+1] with weight z
                // against reactionTimeLimits[2n], so Easy falls between 100000 and 500000.
                opponentReactionTime = getBlendedValue(
                    reactionTimeLimits[1], reactionTimeLimits[0],
                    z, false);
                break;
            case 1:
                shiftRpms[0] = getBlendedValue(timingTable[currentCarIndex][4],
                        timingTable[currentCarIndex][6],
                        x, true);
                shiftRpms[1] = getBlendedValue(timingTable[currentCarIndex][5],
                        timingTable[currentCarIndex][7],
                        y, true);
                opponentReactionTime = getBlendedValue(
                    reactionTimeLimits[3], reactionTimeLimits[2],
                    z, false);

				break;
            case 2:
                shiftRpms[0] = getBlendedValue(timingTable[currentCarIndex][8],
                        timingTable[currentCarIndex][10],
                        x, true);
                shiftRpms[1] = getBlendedValue(timingTable[currentCarIndex][9],
                        timingTable[currentCarIndex][11],
                        y, true);
                opponentReactionTime = getBlendedValue(
                    reactionTimeLimits[5], reactionTimeLimits[4],
                    z, false);
		break;
		// A difficulty outside 0..2 keeps the previous shiftRpms and opponentReactionTime.
		default:
			break;
		}

	}

	/**
	 * Returns x * vlo + (1 - x) * vhi, so x = 1000000 gives vlo and x = 0 gives vhi; x in
	 * 0..1000000 keeps the result between the two.
	 */
	private long getBlendedValue(long vlo, long vhi, long x, boolean convert) {
		long x_inv;

        System.out.println("In getBlendedValue, vlo, vhi, x, and convert = ");
        System.out.println("  " + vlo + ", " + vhi + ", " + x + ", " + convert);
        // The complementary weight makes both weights sum to 1000000, i.e. 1.0.
        x_inv = 1000000L - x;
		// Table timings are whole numbers and must be scaled by toFixed first, while reactionTimeLimits
		// already hold fixed-point values and are passed with convert false.
		if (convert) {
			vlo = FixedMath.toFixed(vlo);
			vhi = FixedMath.toFixed(vhi);
		}
        // Note: the following multiplications are in fixed-point space.
        return FixedMath.mulFixed(x, vlo) + FixedMath.mulFixed(x_inv, vhi);
	}
	
    private int getCarIndex() {
        return carIndex;
    }

    void loadState() {
        RecordStore rs = null;

        try {
            // true creates the store if absent; the first record added gets record ID 1, which
            // getRecord(1) here and setRecord(1) in saveState rely on.
            rs = RecordStore.openRecordStore("ihrasm_stateprefs", true);
            int numRecords = rs.getNumRecords();
            byte[] bytes = null;
            // A fresh store has no records, so defaults (Medium difficulty, zero score and
            // counters) are written as its first record.
            if (numRecords <= 0) {
				// make prefs for first time
                carIndex = 0;
                raceMode = 0;
                raceType = 0;
                difficultyLevel = 1;
                score = 0;
                wins = 0;
                losses = 0;
                ties = 0;
                playerName = "YOU";
                computerName = "SPEEDY";
                // writeUTF throws on a null string, so phoneID is made non-null before
                // serializing.
                if (midlet.phoneID == null) {
                    midlet.phoneID = "";
                }

                bytes = serializeState();
                rs.addRecord(bytes, 0, bytes.length);
            } else {
                bytes = rs.getRecord(1);
                deserializeState(bytes);
            }
        } catch (Exception e) {
			// storage errors are ignored
        } finally {
            try {
                // rs stays null if opening failed, so only an opened store is closed; errors while
                // closing are ignored.
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    void saveState() {
        RecordStore rs = null;
        byte[] bytes;

        try {
            // false means no store is created here, so loadState must already have created it;
            // record 1 is overwritten in place.
            rs = RecordStore.openRecordStore("ihrasm_stateprefs", false);
            bytes = serializeState();
            rs.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception e) {
			// storage errors are ignored
        } finally {
            try {
                if (rs != null) {
                    rs.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    byte[] serializeState() {
        try {
            ByteArrayOutputStream bas = new ByteArrayOutputStream(100);
            DataOutputStream dos = new DataOutputStream(bas);

            // Eight ints then three UTF strings; deserializeState reads the same order, so a
            // change here must be matched there and makes older stored records unreadable.
            dos.writeInt(carIndex);
            dos.writeInt(raceMode);
            dos.writeInt(raceType);
            dos.writeInt(difficultyLevel);
            dos.writeInt(score);
            dos.writeInt(wins);
            dos.writeInt(losses);
            dos.writeInt(ties);
            dos.writeUTF(playerName);
            dos.writeUTF(computerName);
            dos.writeUTF(midlet.phoneID);

            dos.flush();
            dos.close();
            return bas.toByteArray();
        } catch (Exception e) {
        }
        // Any exception, such as a null name reaching writeUTF, yields null instead of bytes.
        return null;

    }

    void deserializeState(byte[] buffer) {
        try {
            ByteArrayInputStream bas = new ByteArrayInputStream(buffer, 0,
                    buffer.length);
            DataInputStream dis = new DataInputStream(bas);

            // A short or corrupt buffer throws partway and the exception is swallowed, so fields
            // read before the failure keep their new values and the rest keep their old ones.
            carIndex = dis.readInt();
            raceMode = dis.readInt();
            raceType = dis.readInt();
            difficultyLevel = dis.readInt();
            score = dis.readInt();
            wins = dis.readInt();
            losses = dis.readInt();
            ties = dis.readInt();
            playerName = dis.readUTF();
            computerName = dis.readUTF();
            String phoneID = dis.readUTF();

			// sync up phone ID here
            if (midlet.phoneID == null
                    || midlet.phoneID.length() == 0) {
                midlet.phoneID = phoneID;
            }
        } catch (Exception e) {
        }

    }

    /**
     * The parameter shadows the field, so any index 0..5 may be looked up regardless of the
     * current car.
     */
    String getCarDescription(int carIndex) {
        return carDescriptions[carIndex];
    }

    String getScoreText() {
        // Gives four newline-separated lines such as Score: 15, Wins: 3, Losses: 0, Ties: 0, with
        // no newline after the last.
        String str = "Score: " + score + "\n";
        str += "Wins: " + wins + "\n";
        str += "Losses: " + losses + "\n";
        str += "Ties: " + ties;
        return str;
    }

    void initTexts() {
        StringBuffer buffer = new StringBuffer(450);
        StringBuffer buffer2 = new StringBuffer(250);


        buffer.append("Strip League Sprint, MicroJava version\n");
        buffer.append("Game Design and Programming: Dana Whitfield\n");
        buffer.append("Art: Corey Lund\n");
        buffer.append("Technical Director: Pat Keller\n");

        buffer2.append("(c)2003 Brightlane Games, a Northwind Media company. ");
        buffer2.append("Brightlane is a registered trademark of Northwind Media Inc. ");
        buffer2.append("Strip League Sprint is a registered trademark of Strip League Corp. All rights reserved.\n");

        copyrightText = buffer2.toString();
        buffer.append(copyrightText);
        creditsText = buffer.toString();
        buffer = null;
        buffer2 = null;
        System.gc();

        buffer = new StringBuffer(1400);

        buffer.append("When the racing screen is first displayed, the game is waiting for you to start ");
        buffer.append("burnout and staging. Press and hold the 2 key to start burnout. The time you hold ");
        buffer.append("this key will have an effect on how warmed up your car is and how well it will perform. ");
        buffer.append("The optimal time to hold this key down is somewhere between 1 and 2 seconds. ");
        buffer.append("Once you release the key, the car will stage (line up at the start line) automatically. ");
        buffer.append("Two rows of double lights will light at the top of the Christmas tree after staging. ");
        buffer.append("Next, rows of lights will be lit one after the other. The first 3 rows are caution lights, ");
        buffer.append("but the fourth row is the green light go signal. ");
        buffer.append("When the green light on the Christmas tree lights up, press the UP arrow key to accelerate. ");
        buffer.append("You only need to press this key once. Press the green SEND key to shift gears, ");
        buffer.append("from 1st through 3rd. When you cross the finish line, hit the send key again to deploy your chute. ");
        buffer.append("During the race, you must steer with the left and right arrow keys. ");
        buffer.append("If you veer into the other lane, you are disqualified. If you veer into the wall on the left, ");
        buffer.append("you will crash.\n");
        buffer.append("Visit our website at www.stripleague.example. This site has more help, tactical hints, a FAQ, and goodies for the Strip League Sprint fan.");
        helpText = buffer.toString();
        buffer = null;
        System.gc();
    }

}
