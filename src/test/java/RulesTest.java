/*
 * Exercises game classes directly, with no host: fixed-point formatting and random ranges, points,
 * opponent tuning, string replacement, the car simulation and sprite sequencing. Randomness is
 * made repeatable by swapping FixedMath's static Random for one that returns a given list of ints.
 * After each test a fresh Random is put back, so no rigged source leaks into later tests.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Test;

/** The rules the race and the menus rest on, without the host. */
public class RulesTest {

    /** Hands FixedMath's random source the given ints, in turn. */
    static void rigRandom(final int... ints) {
        // Only nextInt() is overridden; it cycles through the ints and wraps back to the first
        // after the last.
        FixedMath.random = new Random() {
            int next;

            public int nextInt() {
                return ints[next++ % ints.length];
            }
        };
    }

    @After
    public void unrig() {
        FixedMath.random = new Random();
    }

    static RaceState stateFor(int car) {
        // A state built with a null argument and given its car's stats is enough for the rules
        // below.
        RaceState state = new RaceState(null);
        state.carIndex = car;
        state.applyCarStats();
        return state;
    }

    @Test
    public void fixedMathFormatsPadsSplitsAndBoundsRandom() {
        // Values are in millionths and extra digits are cut, not rounded: 12345678 with 3 digits
        // reads 12.345.
        assertEquals("12.345", FixedMath.formatFixed(12345678L, 3));
        assertEquals("0.05", FixedMath.formatFixed(50000L, 2));
        // The minus sign is kept even when the whole part is 0.
        assertEquals("-1.50", FixedMath.formatFixed(-1500000L, 2));
        assertEquals("-0.250", FixedMath.formatFixed(-250000L, 3));

        char[] digits = new char[3];
        // Only the whole part is written, right-aligned in the array: zero padding turns 42.9 into
        // 042, and without it 7 becomes two spaces and 7.
        FixedMath.writeFixedPadded(42900000L, digits, 3, true);
        assertEquals("042", new String(digits));
        FixedMath.writeFixedPadded(7000000L, digits, 3, false);
        assertEquals("  7", new String(digits));

        // A run of spaces splits like a single space, and leading or trailing spaces are dropped;
        // a string of only spaces yields one empty string.
        assertArrayEquals(new String[] {"OPPONENT", "Jo", "Ann"}, FixedMath.splitWords("  OPPONENT  Jo Ann "));
        assertArrayEquals(new String[] {""}, FixedMath.splitWords("   "));

        // Each randomRange(10) uses one draw: MIN_VALUE gives 9, MAX_VALUE gives 8, 0 gives 1 and
        // -1 gives 2, so results stay within 1 to 10 even for negative draws; a range of 0 returns
        // 1 without failing.
        rigRandom(Integer.MIN_VALUE, Integer.MAX_VALUE, 0, -1, 9);
        assertEquals(9, FixedMath.randomRange(10));
        assertEquals(8, FixedMath.randomRange(10));
        assertEquals(1, FixedMath.randomRange(10));
        assertEquals(2, FixedMath.randomRange(10));
        assertEquals(1, FixedMath.randomRange(0));
    }

    @Test
    public void pointsFollowRaceModeAndResult() {
        // In race mode 0, car 2 earns 30 for a win, 6 for a loss and 18 for a tie.
        RaceState state = stateFor(2);
        state.saveResultPoints(0);
        state.saveResultPoints(1);
        state.saveResultPoints(2);
        assertEquals(30 + 6 + 18, state.score);
        // In race mode 1 the same car earns 80 for a win and 16 for a loss, on top of the 54
        // already scored; wins, losses and ties are counted across both modes.
        state.raceMode = 1;
        state.saveResultPoints(0);
        state.saveResultPoints(1);
        assertEquals(54 + 80 + 16, state.score);
        assertEquals(2, state.wins);
        assertEquals(2, state.losses);
        assertEquals(1, state.ties);
    }

    @Test
    public void opponentTimesBumpTheDifficultyOnHighRolls() {
        RaceState state = stateFor(0);
        // x, y and z of 0 take the upper value of each blend; the fourth draw is the roll, % 10 + 1
        int x = Integer.MIN_VALUE;
        state.difficultyLevel = 0;
        // At level 0, fourth draws of 5, 6 and 8 each give their own shiftRpms[0], and the
        // reaction time falls from 500000 to 200000 to 50000.
        rigRandom(x, x, x, 5);
        state.computeOpponentTimes();
        assertEquals(5750000000L, state.shiftRpms[0]);
        assertEquals(500000L, state.opponentReactionTime);
        rigRandom(x, x, x, 6);
        state.computeOpponentTimes();
        assertEquals(5500000000L, state.shiftRpms[0]);
        assertEquals(200000L, state.opponentReactionTime);
        rigRandom(x, x, x, 8);
        state.computeOpponentTimes();
        assertEquals(7250000000L, state.shiftRpms[0]);
        assertEquals(50000L, state.opponentReactionTime);
        // At level 1, a draw of 5 already gives the value that 6 gave at level 0, and a draw of 6
        // gives the top value; at level 2, even a draw of 0 gives the top value.
        state.difficultyLevel = 1;
        rigRandom(x, x, x, 5);
        state.computeOpponentTimes();
        assertEquals(5500000000L, state.shiftRpms[0]);
        rigRandom(x, x, x, 6);
        state.computeOpponentTimes();
        assertEquals(7250000000L, state.shiftRpms[0]);
        state.difficultyLevel = 2;
        rigRandom(x, x, x, 0);
        state.computeOpponentTimes();
        assertEquals(7250000000L, state.shiftRpms[0]);
    }

    @Test
    public void replaceSubstringReplacesTheFirstMatchOnly() {
        // Only the first tag is replaced; text with no match comes back unchanged, and null comes
        // back as null.
        assertEquals("You race Ann and <TAG>", RaceState.replaceSubstring("You race <TAG> and <TAG>", "<TAG>", "Ann"));
        assertEquals("no tag", RaceState.replaceSubstring("no tag", "<TAG>", "Ann"));
        assertEquals(null, RaceState.replaceSubstring(null, "<TAG>", "Ann"));
    }

    @Test
    public void computerRunPassesMilestonesInOrder() {
        rigRandom(12345, 678, 91011, 3);
        Simulation car = new Simulation(stateFor(1));
        car.runSimulation();
        long[] m = car.milestones;
        // Even milestones 0 to 6 and 10 rise in order, and so do odd milestones 1 to 7 and 11;
        // milestone 8 comes before 9, and milestone 12 holds the reaction time.
        assertTrue(m[0] > 0 && m[0] < m[2] && m[2] < m[4] && m[4] < m[6] && m[6] < m[10]);
        assertTrue(m[1] < m[3] && m[3] < m[5] && m[5] < m[7] && m[7] < m[11]);
        assertTrue(m[8] > 0 && m[8] < m[9]);
        assertEquals(car.reactionTime, m[12]);
        // The result time minus the reaction time is the finish found by linear interpolation,
        // placed within the 100000 interval that ends at finishTime by how far the car had to go
        // from prevDistance to 402336000.
        assertEquals(car.resultTime - car.reactionTime, car.finishTime - 100000L
                + FixedMath.mulFixed(FixedMath.ratioFixed(402336000L - car.prevDistance,
                        car.getDistance() - car.prevDistance), 100000L));
        assertTrue(car.gear > 0);
    }

    @Test
    public void shiftingUpToTheLastGearThenTheChute() {
        Simulation car = new Simulation(stateFor(0));
        car.autoMode = true;
        car.reset();
        long drag = car.drag;
        // Shifting works up to gear 2; the next call returns false and pulls the chute,
        // multiplying drag by 30 only once, since a further call leaves drag as it is.
        assertTrue(car.nextGear());
        assertTrue(car.nextGear());
        assertEquals(2, car.gear);
        assertFalse(car.nextGear());
        assertEquals(1, car.chuteState);
        assertEquals(30 * drag, car.drag);
        car.nextGear();
        assertEquals(30 * drag, car.drag);
        // the chute drops once the car is slower than 10 m/s
        car.state[2] = 9000000L;
        // One step is enough to move the chute to state 2.
        car.step(115000L);
        assertEquals(2, car.chuteState);
    }

    @Test
    public void crashAndFailureCutThePower() {
        Simulation car = new Simulation(stateFor(0));
        car.autoMode = true;
        car.reset();
        car.state[2] = 30000000L;
        car.state[3] = 1000000L;
        car.state[4] = 6000000000L;
        long[] deriv = new long[6];
        // The derivative of state[2] is taken with power on first, to compare against after the
        // crash.
        car.computeDerivatives(car.state, deriv);
        long powered = deriv[2];
        long friction = car.friction;
        // A crash sets flag 1, raises friction twentyfold and zeroes state[3]; after it the
        // derivative of state[2] is negative and below the powered one, and that of state[1] is 0.
        car.onCrash();
        assertTrue(car.failureFlags[1]);
        assertEquals(20 * friction, car.friction);
        assertEquals(0, car.state[3]);
        car.computeDerivatives(car.state, deriv);
        assertTrue(deriv[2] < 0 && deriv[2] < powered);
        assertEquals(0, deriv[1]);

        Simulation other = new Simulation(stateFor(0));
        other.autoMode = true;
        other.reset();
        // A failure sets flag 0 and makes the car inactive.
        other.onFailure();
        assertTrue(other.failureFlags[0]);
        assertFalse(other.active);
    }

    @Test
    public void spriteSequenceAdvancesAndWraps() throws Exception {
        Sprite sprite = new Sprite(null);
        // Null images are enough here, since only the order of frames is checked.
        sprite.setFrames(new javax.microedition.lcdui.Image[3], new int[3], new int[3], new int[3],
                new int[] {1, 1, 1}, new int[] {3, 3, 3});
        // With a delay of 2, each entry after the wrap is held for two advances: entry 0 twice,
        // then entry 1.
        sprite.playSequence(new int[] {0, 1, 2}, 2);
        sprite.setLooping(false);
        // the first advance wraps to entry 0 without waiting for the delay
        sprite.advanceSequence();
        assertEquals(0, sprite.currentFrame);
        sprite.advanceSequence();
        assertEquals(0, sprite.currentFrame);
        sprite.advanceSequence();
        assertEquals(1, sprite.currentFrame);
        sprite.advanceSequence();
        sprite.advanceSequence();
        sprite.advanceSequence();
        // not looping and not stopped: it holds on the last entry
        sprite.advanceSequence();
        sprite.advanceSequence();
        assertEquals(2, sprite.currentFrame);
        // Once stopped, advanceSequence returns false and the sprite reports itself inactive.
        sprite.setStopped(true);
        assertFalse(sprite.advanceSequence());
        assertFalse(sprite.isActive());

        sprite.playSequence(new int[] {0, 1, 2, 0, 1}, 1);
        // In this five-entry sequence a frameStep of 3 puts the position at 2, and a following
        // step of -1 leaves it at 2.
        sprite.frameStep = 3;
        sprite.advanceFrame();
        assertEquals(2, sprite.sequencePos);
        sprite.frameStep = -1;
        sprite.advanceFrame();
        assertEquals(2, sprite.sequencePos);
    }
}
