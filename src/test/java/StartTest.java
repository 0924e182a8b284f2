/*
 * Starts the game through GameHost and polls it until the main menu is the current screen. Each
 * poll records every change of display and splash state and whether the loading canvas was shown.
 * The test then checks the order of those states, the load progress, the menu entries and that
 * GameHost.thrown stayed empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;

public class StartTest {

    /**
     * Appends only when the value differs from the last entry, so repeated polls of one state
     * record it once: 1,1,2,2,3 gives [1, 2, 3].
     */
    static void addNew(ArrayList<Integer> seen, int value) {
        if (seen.isEmpty() || seen.get(seen.size() - 1) != value) {
            seen.add(value);
        }
    }

    @Test
    public void splashThenLoadingThenMainMenu() throws Exception {
        DragSmall game = GameHost.start();
        ArrayList<Integer> states = new ArrayList<Integer>();
        ArrayList<Integer> splash = new ArrayList<Integer>();
        // Held in an array because the lambda can only capture effectively final locals but must
        // still set this flag.
        boolean[] loadingShown = {false};
        GameHost.waitFor(() -> {
            addNew(states, game.displayState);
            addNew(splash, game.splashState);
            loadingShown[0] |= game.displayState == 102 && game.display.getCurrent() == game.canvas;
            return game.mainMenu != null && game.display.getCurrent() == game.mainMenu;
        }, 30000);

        assertEquals("[101, 102, 111]", states.toString());
        assertEquals("[1, 2, 3]", splash.toString());
        // the loading bar is drawn on the canvas after the two logo phases
        assertTrue(loadingShown[0]);
        assertEquals(100, GameCanvas.loadProgress);
        // the last images initRaceData loads are in place
        assertNotNull(game.canvas.treeRedImage);
        String[] entries = {"Race", "Cars", "Status", "Settings", "Help", "About", "Leaderboard", "Exit Game"};
        assertEquals(entries.length, game.mainMenu.size());
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], game.mainMenu.getString(i));
        }
        assertTrue(game.dispID);
        assertTrue(GameHost.thrown.toString(), GameHost.thrown.isEmpty());
    }
}
