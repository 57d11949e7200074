package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

import AlbeVio.AlbeVio;

/** The MIDlet ends at its splash as a phone starts it; behind the splash the game starts. */
public class StartTest {
    static class GameStarts implements Runnable {
        public void run() {
            Emulator.waitFor("the root scene", new Callable<Boolean>() {
                public Boolean call() {
                    return AlbeVio.rootScene instanceof GameCanvas;
                }
            });
            // Checked only once the root scene is a GameCanvas.
            assertTrue(String.valueOf(Emulator.current()), Emulator.current() instanceof GameView);
            assertEquals(208, Emulator.current().getHeight());
            Emulator.waitFor("a drawn screen", new Callable<Boolean>() {
                public Boolean call() {
                    // More than one colour means something was painted, not a blank single-colour
                    // screen.
                    return Emulator.colours() > 1;
                }
            });
        }
    }

    @Test
    public void launcherStartsTheGame() {
        Emulator.run(GameStarts.class);
    }

    @Test
    public void phoneStartEndsAtTheSplash() {
        try {
            Emulator.start("AlbeVio.AlbeVio");
            // The splash finds no logo and destroys the MIDlet: the emulator's own list is back.
            assertTrue(String.valueOf(Emulator.midlet()),
                    Emulator.midlet() instanceof org.microemu.app.launcher.Launcher);
        } finally {
            // Runs even when the assertion fails, so the next test starts from the launcher rather
            // than a destroyed MIDlet.
            Emulator.start(Emulator.LAUNCHER);
        }
    }
}
