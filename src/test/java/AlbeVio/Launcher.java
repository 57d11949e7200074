package AlbeVio;

import unnamed.Draw;
import unnamed.GameScreen;
import unnamed.Resources;
import unnamed.SplashScreen;
import unnamed.Widget;

/**
 * The launcher for tests and tries: it stands in for the splash screen's success path, which this
 * host never reaches (the splash's hidden logo is not decoded, so AlbeVio.AlbeVio ends at its
 * splash). It leaves behind what a successful splash leaves: SplashScreen.lookupTable holding the
 * keys that the integrity guards compare with, read from the guards' own fields, and the game
 * started as SplashScreen.startGame starts it. With Resources.startCount set, the host's startApp
 * then goes straight to showGame, which does nothing since the canvas exists. No product code is
 * changed; this class is in the test sources only.
 */
public class Launcher extends AlbeVio {
    public Launcher() {
        int[] keys = SplashScreen.lookupTable;
        keys[0] = GameScreen.integrityKey0;
        keys[1] = GameScreen.integrityKey1;
        keys[2] = GameScreen.integrityKey2;
        keys[3] = GameScreen.integrityKey3;
        keys[4] = GameScreen.integrityKey4;
        keys[5] = GameScreen.integrityKey5;
        keys[6] = GameScreen.integrityKey6;
        keys[7] = GameScreen.integrityKey7;
        keys[14] = Widget.guardA;
        keys[15] = Widget.guardB;
        keys[16] = Widget.guardC;
        keys[17] = Widget.guardD;
        keys[18] = Draw._DD18;
        keys[19] = Draw._DD19;
        Resources.startCount = 1;
        // Display.getDisplay(this) works here: MicroEmulator registers the MIDlet before its
        // constructor body runs.
        setUp();
        tearDown();
    }
}
