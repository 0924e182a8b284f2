import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The error form of a start that fails: its only command ends the game, state or no state. */
public class FailedStartTest {

    @Test
    public void errorFormOkEndsTheGameBeforeItsStateIsLoaded() throws Exception {
        DragSmall game = GameHost.start();
        // the helper thread loads the game state only after the two logo phases
        assertNull(game.gameData);
        // Sent while gameData is still null, so OK on the error form must end the game without
        // touching any state.
        game.commandAction(DragSmall.okCommand, game.errorForm);
        GameHost.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof DragSmall), 5000);
    }
}
