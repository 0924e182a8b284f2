/*
 * Launches the game inside MicroEmulator's headless host in this JVM and gives the tests polling
 * helpers. start waits until the host reports a DragSmall as its current MIDlet, and
 * startAtMainMenu also waits for the main menu. showing and waitFor poll a condition every 20 ms
 * until it holds or the deadline passes.
 */
import java.util.ArrayList;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts DragSmall headless in this JVM, as MicroEmulator hosts it, and waits on its screens. */
class GameHost {

    /**
     * Filled by the default handler set in start from any thread that dies with an uncaught
     * exception; ServerTest asserts that it stays empty.
     */
    static final java.util.List<Throwable> thrown = new ArrayList<Throwable>();

    static DragSmall start() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        // Loading through the system class loader makes the host create DragSmall from the test
        // classpath, so the cast below and the tests' direct field reads see that same class.
        Headless.main(new String[] {"--usesystemclassloader",
                "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "DragSmall"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof DragSmall, 10000);
        return (DragSmall) MIDletBridge.getCurrentMIDlet();
    }

    static DragSmall startAtMainMenu() throws Exception {
        DragSmall game = start();
        showing(game, () -> game.mainMenu, 30000);
        return game;
    }

    static void showing(DragSmall game, Callable<Displayable> screen, long millis) throws Exception {
        // The Callable is read again on every poll because the screen field may still be null or
        // be replaced; null is ruled out first so an unbuilt screen never matches an empty
        // display.
        waitFor(() -> screen.call() != null && game.display.getCurrent() == screen.call(), millis);
    }

    /** Picks an entry of a list with its Select command, as the right soft key does. */
    static void select(DragSmall game, List list, int index) {
        list.setSelectedIndex(index, true);
        game.commandAction(DragSmall.selectCommand, list);
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so one that already holds returns at once
        // even with a wait of 0; an exception from the condition ends the wait.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
