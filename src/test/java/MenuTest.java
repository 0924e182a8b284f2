/*
 * Drives the main menu and its screens through commandAction, the way the soft keys would, and
 * checks the RaceState fields each choice writes. All tests share one game, started once at the
 * main menu, and each test ends back there so the next one can begin from it in any order. The
 * exit test ends the running game, has the host start a fresh instance on the same record stores,
 * and moves the shared field to that instance, so any test after it works on the reloaded game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The menu jobs, chosen through the screens' commands as the soft keys choose them. */
public class MenuTest {

    /**
     * Shared by every test; the exit test replaces it with the restarted instance.
     */
    static DragSmall game;

    @BeforeClass
    public static void startGame() throws Exception {
        game = GameHost.startAtMainMenu();
    }

    /**
     * Short wait used after a screen's OK or Cancel, which should land on the main menu.
     */
    static void backToMenu() throws Exception {
        GameHost.showing(game, () -> game.mainMenu, 5000);
    }

    @Test
    public void carsShowDetailsAndOkMakesTheRaceCar() throws Exception {
        // Entry 1 of the main menu opens the car list.
        GameHost.select(game, game.mainMenu, 1);
        GameHost.showing(game, () -> game.carsList, 5000);
        assertEquals(6, game.carsList.size());
        GameHost.select(game, game.carsList, 4);
        GameHost.showing(game, () -> game.showCarForm, 5000);
        assertTrue(game.showCarForm.get(0) instanceof ImageItem);
        assertEquals("Walt Brenner: Funny Car", ((StringItem) game.showCarForm.get(1)).getText());
        // Cancel on the details goes back to the list without choosing that car, so the chosen
        // index keeps its value, asserted here as 0.
        game.commandAction(DragSmall.cancelCommand, game.showCarForm);
        GameHost.showing(game, () -> game.carsList, 5000);
        assertEquals(0, game.gameData.carIndex);

        GameHost.select(game, game.carsList, 3);
        GameHost.showing(game, () -> game.showCarForm, 5000);
        // OK on the details chooses car 3 and returns to the main menu rather than to the list.
        game.commandAction(DragSmall.okCommand, game.showCarForm);
        backToMenu();
        assertEquals(3, game.gameData.carIndex);

        // the next race runs on that car's stats and image
        GameHost.select(game, game.mainMenu, 0);
        GameHost.showing(game, () -> game.opponentList, 5000);
        GameHost.select(game, game.opponentList, 0);
        GameHost.showing(game, () -> game.canvas, 5000);
        // The race takes its mass and torque curve from RaceState's tables at the chosen index,
        // and the sprite's first frame is the very Image object chosen as the race car image.
        assertEquals(RaceState.carMasses[3], game.gameData.carMass);
        assertEquals(RaceState.torqueCurveSizes[3], game.canvas.player.torqueCurveSize);
        assertEquals(3, game.gameData.raceCarImageIndex);
        assertSame(game.gameData.raceCarImage, game.canvas.raceCarSprite.frames[0]);
        // Key code -7 on the canvas, before staging, leaves the race and brings back the main
        // menu.
        game.canvas.keyPressed(-7);
        backToMenu();
    }

    @Test
    public void settingsKeepNamesDifficultyAndPhoneId() throws Exception {
        // Entry 3 opens the settings list.
        GameHost.select(game, game.mainMenu, 3);
        GameHost.showing(game, () -> game.settingsList, 5000);
        // Phone ID is listed because the manifest sets Display-Mserver-User-Id: true
        assertEquals(3, game.settingsList.size());
        assertEquals("Phone ID", game.settingsList.getString(2));

        GameHost.select(game, game.settingsList, 0);
        GameHost.showing(game, () -> game.namesForm, 5000);
        ((TextField) game.namesForm.get(0)).setString("ACE");
        ((TextField) game.namesForm.get(1)).setString("ROBO");
        // OK stores both names and returns to the settings list; getOpponentName then gives the
        // computer's name.
        game.commandAction(DragSmall.okCommand, game.namesForm);
        GameHost.showing(game, () -> game.settingsList, 5000);
        assertEquals("ACE", game.gameData.playerName);
        assertEquals("ROBO", game.gameData.computerName);
        assertEquals("ROBO", game.getOpponentName());

        GameHost.select(game, game.settingsList, 1);
        GameHost.showing(game, () -> game.difficultyList, 5000);
        // The difficulty list opens with the current level preselected, and Select stores entry 2
        // and goes back to the settings list.
        assertEquals(game.gameData.difficultyLevel, game.difficultyList.getSelectedIndex());
        GameHost.select(game, game.difficultyList, 2);
        GameHost.showing(game, () -> game.settingsList, 5000);
        assertEquals(2, game.gameData.difficultyLevel);

        GameHost.select(game, game.settingsList, 2);
        GameHost.showing(game, () -> game.phoneIDForm, 5000);
        ((TextField) game.phoneIDForm.get(1)).setString("5551234");
        game.commandAction(DragSmall.okCommand, game.phoneIDForm);
        GameHost.showing(game, () -> game.settingsList, 5000);
        assertEquals("5551234", game.phoneID);

        // Cancel on the settings list itself returns to the main menu.
        game.commandAction(DragSmall.cancelCommand, game.settingsList);
        backToMenu();
    }

    @Test
    public void helpAndAboutShowTheirTexts() throws Exception {
        // Entries 4 and 5 show RaceState's help and credits texts; OK on either one returns to the
        // menu.
        GameHost.select(game, game.mainMenu, 4);
        GameHost.showing(game, () -> game.helpForm, 5000);
        assertEquals(game.gameData.helpText, ((StringItem) game.helpForm.get(0)).getText());
        game.commandAction(DragSmall.okCommand, game.helpForm);
        backToMenu();
        GameHost.select(game, game.mainMenu, 5);
        GameHost.showing(game, () -> game.aboutForm, 5000);
        assertEquals(game.gameData.creditsText, ((StringItem) game.aboutForm.get(0)).getText());
        game.commandAction(DragSmall.okCommand, game.aboutForm);
        backToMenu();
    }

    @Test
    public void exitSavesTheStateAndTheNextStartLoadsIt() throws Exception {
        // The fields are set directly on the live state, so the test controls exactly what the
        // exit writes to the record stores.
        RaceState state = game.gameData;
        state.carIndex = 5;
        state.difficultyLevel = 0;
        state.playerName = "MAX";
        state.computerName = "BOT";
        state.score = 1234;
        state.wins = 7;
        state.losses = 3;
        state.ties = 1;
        game.phoneID = "5550000";
        // Entry 7 asks for confirmation on the exit form; its exit command ends the MIDlet, which
        // shows once the host no longer reports a DragSmall.
        GameHost.select(game, game.mainMenu, 7);
        GameHost.showing(game, () -> game.exitForm, 5000);
        game.commandAction(DragSmall.exitCommand, game.exitForm);
        GameHost.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof DragSmall), 5000);

        // the host starts the game again, on the same record stores
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        // Waits for a DragSmall other than the old instance, so the check cannot pass on the game
        // that is shutting down.
        GameHost.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof DragSmall
                && MIDletBridge.getCurrentMIDlet() != game, 10000);
        DragSmall old = game;
        game = (DragSmall) MIDletBridge.getCurrentMIDlet();
        // The saved state is loaded only after the logos, so reaching the main menu means loading
        // is done.
        GameHost.showing(game, () -> game.mainMenu, 30000);
        assertNotSame(old, game);
        RaceState loaded = game.gameData;
        assertEquals(5, loaded.carIndex);
        // On load, the race car image index follows the saved car index.
        assertEquals(5, loaded.raceCarImageIndex);
        assertEquals(0, loaded.difficultyLevel);
        assertEquals("MAX", loaded.playerName);
        assertEquals("BOT", loaded.computerName);
        assertEquals(loaded.getScoreText(), "Score: 1234\nWins: 7\nLosses: 3\nTies: 1");
        assertEquals("5550000", game.phoneID);
    }
}
