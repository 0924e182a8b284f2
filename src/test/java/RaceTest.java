/*
 * Plays whole races on the game canvas by feeding it the key codes the canvas maps to game
 * actions, then checks the results screen, the scoring and the menus. A race goes through fixed
 * steps: startRace reaches the canvas in state 0, stage holds UP until state 3, and launchOnGreen
 * presses UP once the player's car has started, giving state 4. drive then steers, shifts and
 * pulls the chute until the results show, and okBackToMenu leaves them. The game and canvas fields
 * are static so that ServerTest can point them at its own game and reuse these helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Races against the computer, driven through the canvas's keys as a player drives them. */
public class RaceTest {

    static DragSmall game;
    static GameCanvas canvas;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameHost.startAtMainMenu();
        canvas = game.canvas;
    }

    /**
     * A full press and release of the key mapped to the game action, so no key is left held.
     */
    static void tap(int gameAction) {
        int key = canvas.getKeyCode(gameAction);
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static Simulation startRace() throws Exception {
        GameHost.select(game, game.mainMenu, 0);
        GameHost.showing(game, () -> game.opponentList, 5000);
        GameHost.select(game, game.opponentList, 0);
        // The computer opponent is entry 0; the canvas must come up fresh, not showing results and
        // in race state 0.
        GameHost.showing(game, () -> canvas, 5000);
        assertFalse(canvas.showingResults);
        assertEquals(0, canvas.raceState);
        return canvas.player;
    }

    /** Holds UP for 1.5 s and lets go; the car stages and the tree starts its count. */
    static void stage() throws Exception {
        int up = canvas.getKeyCode(Canvas.UP);
        canvas.keyPressed(up);
        Thread.sleep(1500);
        canvas.keyReleased(up);
        // Allows up to 10 s to reach race state 3, the state launchOnGreen starts from.
        GameHost.waitFor(() -> canvas.raceState == 3, 10000);
    }

    static void launchOnGreen() throws Exception {
        // player.started turns true at green; UP pressed before that is a foul start, as
        // upBeforeGreenIsAFoulStart shows.
        GameHost.waitFor(() -> canvas.player.started, 5000);
        tap(Canvas.UP);
        assertEquals(4, canvas.raceState);
    }

    /**
     * Steers back toward the middle of the lane, shifts near the top of the rev range and pulls the
     * chute after the finish, until the results show or the given time has passed.
     */
    static boolean drive(long millis) throws Exception {
        Simulation car = canvas.player;
        // The x at which the sprite sits centred on the canvas; within 8 pixels of it, the wanted
        // heading is 0.
        int middle = (canvas.getWidth() - canvas.raceCarSprite.getWidth()) / 2;
        int left = canvas.getKeyCode(Canvas.LEFT);
        int right = canvas.getKeyCode(Canvas.RIGHT);
        int held = 0;
        boolean chute = false;
        long end = System.currentTimeMillis() + millis;
        while (!canvas.showingResults && System.currentTimeMillis() < end) {
            int x = canvas.raceCarSprite.posX;
            // Right of centre wants a heading of +50000 and left of centre -50000; at middle + 20
            // the want is 50000, so with a heading of 0 below it the loop holds LEFT.
            long want = x > middle + 8 ? 50000L : x < middle - 8 ? -50000L : 0L;
            long heading = car.state[5];
            int key = heading < want ? left : heading > want ? right : 0;
            // Keys change only when the wanted key differs, and the old key is released first, so
            // at most one steering key is down at any time.
            if (key != held) {
                if (held != 0) {
                    canvas.keyReleased(held);
                }
                if (key != 0) {
                    canvas.keyPressed(key);
                }
                held = key;
            }
            // 6000000000 is 6000 in the millionths that formatFixed reads. Shifting stops at gear
            // gearLimit - 1, and the 250 ms pause spaces the shift taps apart.
            if (car.getRpm() > 6000000000L && car.gear < car.gearLimit - 1) {
                tap(Canvas.FIRE);
                Thread.sleep(250);
            }
            // After the finish, FIRE is tapped until chuteState turns positive; before the finish,
            // the same key shifts.
            if (car.finished && !chute) {
                tap(Canvas.FIRE);
                chute = car.chuteState > 0;
            }
            Thread.sleep(10);
        }
        // Releases the last steering key so that the next race does not begin with it held.
        if (held != 0) {
            canvas.keyReleased(held);
        }
        return chute;
    }

    static void waitForResults() throws Exception {
        GameHost.waitFor(() -> canvas.showingResults && game.display.getCurrent() == canvas, 30000);
    }

    static void okBackToMenu() throws Exception {
        // Key code -7 on the results screen closes it and returns to the main menu.
        canvas.keyPressed(-7);
        GameHost.showing(game, () -> game.mainMenu, 5000);
    }

    /**
     * Points expected for a computer race: row[0] for a win (0), row[1] for a loss (1), and for a
     * tie their mean rounded down; with a row of {30, 6}, as RulesTest shows for car 2, a tie
     * gives 18.
     */
    static int pointsFor(int car, int winner) {
        int[] row = RaceState.pointsTable[car];
        return winner == 0 ? row[0] : winner == 1 ? row[1] : (row[0] + row[1]) / 2;
    }

    @Test
    public void raceTheComputerToTheResults() throws Exception {
        RaceState state = game.gameData;
        int score = state.score;
        int races = state.wins + state.losses + state.ties;
        Simulation car = startRace();
        stage();
        launchOnGreen();
        assertTrue("the chute came out after the finish", drive(60000));
        // drive's shift bound leaves the player's car in gear 2.
        assertEquals(2, car.gear);
        waitForResults();

        // the computer ran at the chosen difficulty and both rows are filled
        Simulation computer = canvas.opponent;
        assertTrue(computer.hasFinished());
        assertEquals(state.playerName, canvas.myResultRows[0]);
        assertEquals(state.computerName, canvas.opponentResultRows[0]);
        // My finish row has three decimals and the opponent's row 11 has two.
        assertTrue(canvas.myResultRows[1], canvas.myResultRows[1].matches("\\d+\\.\\d{3}"));
        assertTrue(canvas.opponentResultRows[11], canvas.opponentResultRows[11].matches("\\d+\\.\\d{2}"));
        // The finish row shows milestone 10; the lower value wins and equal values tie (2).
        int expected = car.milestones[10] < computer.milestones[10] ? 0
                : car.milestones[10] > computer.milestones[10] ? 1 : 2;
        assertEquals(expected, canvas.winner);

        // The results scroll from position 0: two DOWN taps move it to 2, and UP moves it back to
        // 1.
        tap(Canvas.DOWN);
        tap(Canvas.DOWN);
        assertEquals(2, canvas.scrollStart);
        tap(Canvas.UP);
        assertEquals(1, canvas.scrollStart);
        okBackToMenu();

        assertEquals(races + 1, state.wins + state.losses + state.ties);
        // Exactly one race was added and the score rose by pointsFor's amount for the chosen car
        // and outcome; the status form, entry 2, shows the same four numbers.
        assertEquals(score + pointsFor(state.carIndex, canvas.winner), state.score);
        GameHost.select(game, game.mainMenu, 2);
        GameHost.showing(game, () -> game.statusForm, 5000);
        assertEquals("Score: " + state.score + "\nWins: " + state.wins + "\nLosses: " + state.losses
                + "\nTies: " + state.ties, ((StringItem) game.statusForm.get(0)).getText());
        game.commandAction(DragSmall.okCommand, game.statusForm);
        GameHost.showing(game, () -> game.mainMenu, 5000);
    }

    @Test
    public void upBeforeGreenIsAFoulStart() throws Exception {
        int losses = game.gameData.losses;
        Simulation car = startRace();
        stage();
        // UP while the tree still counts is a foul start: failure flag 0 is set, the row shows DQ,
        // and the computer wins.
        tap(Canvas.UP);
        waitForResults();
        assertTrue(car.failureFlags[0]);
        assertEquals("DQ", canvas.myResultRows[1]);
        assertEquals(1, canvas.winner);
        assertEquals(losses + 1, game.gameData.losses);
        okBackToMenu();
    }

    @Test
    public void offTheLeftEdgeCrashesOffTheRightDisqualifies() throws Exception {
        Simulation car = startRace();
        stage();
        launchOnGreen();
        // LEFT is pressed and never released, so the car drifts out of the lane; off the left edge
        // it crashes, setting flag 1.
        canvas.keyPressed(canvas.getKeyCode(Canvas.LEFT));
        waitForResults();
        assertTrue(car.failureFlags[1]);
        assertEquals("Crash", canvas.myResultRows[1]);
        assertEquals(1, canvas.winner);
        okBackToMenu();

        car = startRace();
        stage();
        launchOnGreen();
        // Off the right edge the car is disqualified instead: flag 0 is set and flag 1 stays
        // clear.
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        waitForResults();
        assertTrue(car.failureFlags[0]);
        assertFalse(car.failureFlags[1]);
        assertEquals("DQ", canvas.myResultRows[1]);
        okBackToMenu();
    }

    @Test
    public void aSoftKeyInTheRaceReturnsToTheMenu() throws Exception {
        startRace();
        // Key code -6 before staging leaves the race straight for the main menu.
        canvas.keyPressed(-6);
        GameHost.showing(game, () -> game.mainMenu, 5000);
    }

    @Test
    public void pausedMidRaceTheRaceGoesOnWhenStartedAgain() throws Exception {
        Simulation car = startRace();
        stage();
        launchOnGreen();
        Thread.sleep(1000);
        // pauseApp must freeze the race clock: after 300 ms to settle, car.time stays the same
        // over the next 500 ms, and startApp lets it run again.
        MIDletBridge.getMIDletAccess(game).pauseApp();
        Thread.sleep(300);
        long time = car.time;
        Thread.sleep(500);
        assertEquals(time, car.time);
        MIDletBridge.getMIDletAccess(game).startApp();
        drive(60000);
        waitForResults();
        // After the pause the car may finish, foul or crash; any of these ends the race.
        assertTrue(car.hasFinished() || car.failureFlags[0] || car.failureFlags[1]);
        assertTrue(car.time > time);
        okBackToMenu();
    }

    @Test
    public void resultsRankDisqualificationThenCrashThenTime() {
        // buildResults is called directly, with no race run, so these cases check only the
        // ranking: a clean run beats a crash, a crash beats a DQ, two equal failures tie, and
        // clean runs compare milestone 10.
        boolean[] clean = {false, false};
        boolean[] dq = {true, false};
        boolean[] crash = {false, true};
        long[] fast = new long[13];
        long[] slow = new long[13];
        fast[10] = 11000000L;
        slow[10] = 12000000L;
        game.gameData.raceType = 0;
        // my times, the opponent's, my flags, the opponent's, the winner and my finish row
        Object[][] cases = {
            {fast, slow, dq, clean, 1, "DQ"},
            {slow, fast, clean, dq, 0, "12.000"},
            {fast, slow, dq, dq, 2, "DQ"},
            {fast, slow, crash, clean, 1, "Crash"},
            {slow, fast, dq, crash, 1, "DQ"},
            {fast, slow, crash, crash, 2, "Crash"},
            {fast, slow, clean, clean, 0, "11.000"},
            {slow, fast, clean, clean, 1, "12.000"},
            {fast, fast.clone(), clean, clean, 2, "11.000"},
        };
        for (Object[] c : cases) {
            // My finish row reads DQ or Crash when my flags say so, and otherwise shows my
            // milestone 10 with three decimals, so 12000000 reads 12.000; fast.clone() gives a
            // separate array with equal times, which ties.
            canvas.buildResults("A", "B", (long[]) c[0], (long[]) c[1], (boolean[]) c[2], (boolean[]) c[3]);
            assertEquals(c[4], canvas.winner);
            assertEquals(c[5], canvas.myResultRows[1]);
        }
        // the eighth-mile race is decided at milestone 4
        game.gameData.raceType = 1;
        // Only milestone 4 counts now: my 5000000 beats 6000000, although my milestone 10 is the
        // slower one.
        slow[4] = 5000000L;
        fast[4] = 6000000L;
        canvas.buildResults("A", "B", slow, fast, clean, clean);
        assertEquals(0, canvas.winner);
        // gameData is shared with the other tests, so the race type is set back to 0.
        game.gameData.raceType = 0;
    }
}
