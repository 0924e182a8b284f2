import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts DragSmall headless in this JVM, as MicroEmulator hosts it, and waits on its screens. */
class GameHost {

    static final List<Throwable> thrown = new ArrayList<Throwable>();

    static DragSmall start() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> thrown.add(e));
        Headless.main(new String[] {"--usesystemclassloader",
                "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF", "DragSmall"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof DragSmall, 10000);
        return (DragSmall) MIDletBridge.getCurrentMIDlet();
    }

    static void waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }
}
