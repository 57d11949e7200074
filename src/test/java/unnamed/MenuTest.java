package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import AlbeVio.AlbeVio;

/**
 * The menus as a new user meets them (main menu, level select, the ends of a game, name entry,
 * high scores, options, saving, exit): keys in, the screen out. Then the multi-tap editing.
 */
public class MenuTest {
    static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;

    /** Helpers for the cases, which run in the MIDlet class loader. */
    abstract static class Menu implements Runnable {
        static void keys(int... codes) {
            for (int c : codes) {
                Emulator.key(c);
            }
        }

        /** The screen as last painted: render holds the MIDlet's lock while it paints a frame. */
        static int[] screen() {
            synchronized (Resources.midlet) {
                return Emulator.screen();
            }
        }

        /**
         * Where the screen shows text as the menu font draws it (its top row), or -1: the white
         * glyph pixels of the text drawn alone, and no others, are white there.
         */
        static int find(String text) {
            Image img = Image.createImage(176, 16);
            int h;
            // The menu font and clip are the ones the game paints with, so the sample is drawn
            // under the same lock as a frame.
            synchronized (Resources.midlet) {
                Graphics g = img.getGraphics();
                g.setColor(0);
                g.fillRect(0, 0, 176, 16);
                Draw.resetClip(g, Draw.clipRect);
                Draw.selectFont(1);
                h = Draw.getLineHeight();
                Draw.drawString(g, text, 0, 0, 0);
            }
            // Only the first h rows are read back, so the line height must not exceed the 16-row
            // image.
            int[] t = new int[176 * h];
            img.getRGB(t, 0, 176, 0, 0, 176, h);
            // w is one past the rightmost lit column, so trailing blank columns don't have to
            // match the screen.
            int w = 0;
            for (int i = 0; i < t.length; i++) {
                if ((t[i] & 0xFFFFFF) != 0) {
                    w = Math.max(w, i % 176 + 1);
                }
            }
            int[] s = screen();
            for (int y = 0; y + h <= 208; y++) {
                next:
                for (int x = 0; x + w <= 176; x++) {
                    for (int i = 0; i < h * w; i++) {
                        int p = (i / w) * 176 + i % w;
                        // A match needs every pixel of the w-by-h box to agree: glyph pixels pure
                        // white on screen, all other pixels anything but pure white. Both arrays
                        // use a stride of 176, so one offset p indexes both.
                        if (((t[p] & 0xFFFFFF) != 0) != ((s[y * 176 + x + p] & 0xFFFFFF) == 0xFFFFFF)) {
                            continue next;
                        }
                    }
                    // The first row found from the top is returned, so a repeated text reports its
                    // highest copy.
                    return y;
                }
            }
            return -1;
        }

        static void waitShows(final String text) {
            Emulator.waitFor("\"" + text + "\" on screen", new Callable<Boolean>() {
                public Boolean call() {
                    return find(text) >= 0;
                }
            });
        }

        /** Whether a scroll arrow (a light block 6 rows high) shows at the right, in the top or bottom half. */
        static boolean arrow(boolean top) {
            int[] s = screen();
            // The top scan starts at row 1 so that y - 1 stays on the screen. The bottom scan
            // stops at 200 so that y + 6 stays on it as well.
            for (int y = top ? 1 : 104; y < (top ? 104 : 201); y++) {
                next:
                for (int x = 150; x < 166; x++) {
                    int c = s[y * 176 + x];
                    for (int i = 0; i < 60; i++) {
                        // Ten columns by six rows must hold one colour with the top bit of each
                        // channel set, which means a light colour.
                        if (s[(y + i / 10) * 176 + x + i % 10] != c || (c & 0x808080) != 0x808080) {
                            continue next;
                        }
                    }
                    // Both the row above and the row below must differ, so only a block exactly
                    // six rows high counts.
                    if (s[(y - 1) * 176 + x] != c && s[(y + 6) * 176 + x] != c) {
                        return true;
                    }
                }
            }
            return false;
        }

        static void show(int screen) {
            GameState.gameCanvas.setScreen(screen);
            Draw.setScene(GameState.gameCanvas);
        }

        static Callable<Boolean> playing() {
            return new Callable<Boolean>() {
                public Boolean call() {
                    return AlbeVio.rootScene instanceof GameScreen;
                }
            };
        }
    }

    static class MainMenu extends Menu {
        public void run() {
            waitShows(Resources.strings[1]);
            assertTrue(Draw.bitmapFont);
            for (int i = 2; i <= 5; i++) {
                assertTrue(Resources.strings[i], find(Resources.strings[i]) > find(Resources.strings[i - 1]));
            }
        }
    }

    static class SoftKeys extends Menu {
        static void icons(final boolean left, final boolean right) {
            Emulator.waitFor("soft keys " + left + " " + right, new Callable<Boolean>() {
                public Boolean call() {
                    int[] s = screen();
                    // An icon counts as present when the pixel at row 201 differs from the
                    // top-left pixel, which is taken as the background.
                    return (s[201 * 176 + 8] != s[0]) == left && (s[201 * 176 + 167] != s[0]) == right;
                }
            });
        }

        public void run() {
            waitShows("CAREER");
            icons(true, false);
            // The high scores screen shows only the right icon, the main menu only the left, and
            // level select both.
            keys(DOWN, DOWN, FIRE);
            icons(false, true);
            keys(BACK, FIRE);
            waitShows("SELECT LEVEL");
            icons(true, true);
        }
    }

    static class Exit extends Menu {
        public void run() {
            waitShows("EXIT");
            // UP from the first item wraps to EXIT.
            keys(UP, FIRE);
            Emulator.waitFor("the MIDlet to end", new Callable<Boolean>() {
                public Boolean call() {
                    return Emulator.midlet() instanceof org.microemu.app.launcher.Launcher;
                }
            });
        }
    }

    static class LevelSelect extends Menu {
        public void run() {
            waitShows("CAREER");
            // This is set before FIRE because the list is built from highestSlot when it opens.
            GameState.highestSlot = 2;
            GameState.slotScores[0] = 4321;
            GameState.slotRanks[0] = 2;
            keys(FIRE);
            waitShows("LEVEL 3");
            assertEquals(-1, find("LEVEL 4"));
            // A played slot shows its score and rank on its own level's row.
            assertEquals(find("LEVEL 1"), find("4321"));
            assertEquals(find("LEVEL 1"), find("GOLD"));
            GameState.highestSlot = 29;
            // Reopening the list rebuilds it, so slot 29 shows as LEVEL 30 and the list needs a
            // scroll arrow.
            keys(BACK, FIRE);
            waitShows("LEVEL 30");
            assertEquals(-1, find("LEVEL 9"));
            assertTrue(arrow(true) && !arrow(false));
            keys(DOWN);
            waitShows("LEVEL 9");
            assertEquals(-1, find("LEVEL 30"));
            assertTrue(!arrow(true) && arrow(false));
            keys(FIRE);
            Emulator.waitFor("the game", playing());
            assertEquals(1, GameState.selectedSlot);
            assertTrue(GameState.careerMode);
        }
    }

    static class Won extends Menu {
        public void run() {
            waitShows("CAREER");
            // This turns music on before the win, so the following test can check that it survived
            // a restart.
            keys(DOWN, DOWN, DOWN, FIRE, DOWN, FIRE);
            waitShows("MUSIC");
            GameState.careerMode = true;
            GameState.selectedSlot = 1;
            GameState.currentScore = 4321;
            GameState.happyKids = 3;
            GameState.angryKids = 7;
            show(17);
            waitShows("SCORE 4321");
            assertTrue(find("SILVER") > find("LEVEL COMPLETE"));
            keys(BACK);
            waitShows("CAREER");
        }
    }

    static class Reloaded extends Menu {
        public void run() {
            waitShows("CAREER");
            assertTrue(GameState.musicMode);
            keys(FIRE);
            // The win opened slot 1 and saved slot 0's score and rank, which are read back at
            // start.
            waitShows("LEVEL 2");
            assertEquals(find("LEVEL 1"), find("4321"));
            assertEquals(find("LEVEL 1"), find("SILVER"));
        }
    }

    static class Lost extends Menu {
        public void run() {
            waitShows("CAREER");
            GameState.careerMode = true;
            GameState.selectedSlot = 2;
            show(18);
            waitShows("LEVEL FAILED");
            // Retry keeps the same slot.
            keys(FIRE);
            Emulator.waitFor("the game", playing());
            assertEquals(2, GameState.selectedSlot);
            show(18);
            waitShows("RETRY");
            keys(DOWN, FIRE);
            waitShows("SELECT LEVEL");
        }
    }

    static class NameEntry extends Menu {
        public void run() {
            waitShows("CAREER");
            GameState.careerMode = true;
            GameState.selectedSlot = 1;
            GameState.currentScore = 8000;
            show(17);
            waitShows("SCORE 8000");
            keys(FIRE);
            waitShows("ENTER YOUR NAME");
            // OK on the empty name stays; 9999 666 33 # 4 type ZOEg, then * deletes the g
            keys(FIRE, 57, 57, 57, 57, 54, 54, 54, 51, 51, 35, 52);
            waitShows("ZOEg");
            keys(42, FIRE);
            waitShows("2. ZOE");
            assertEquals(find("2. ZOE"), find("8000"));
            assertTrue(find("8000") < find("ENDLESS"));
            assertEquals("ZOE", GameState.playerName);
            GameState.topNames[1] = "";
            // The name is read back from the record store, not from memory.
            GameState.loadGame();
            assertEquals("ZOE", GameState.topNames[1]);
        }
    }

    static class EndlessOver extends Menu {
        public void run() {
            waitShows("CAREER");
            GameState.careerMode = false;
            GameState.playerName = "ZOE";
            GameState.currentScore = 9000;
            show(19);
            waitShows("GAME OVER");
            assertTrue(find("SCORE 9000") >= 0);
            keys(FIRE);
            waitShows("ZOE");
            keys(FIRE);
            waitShows("9000");
            assertTrue(find("9000") > find("ENDLESS"));
            // Indexes 0-4 hold the career table and 5-9 the endless table, so a second endless
            // place is index 6. Index 1 keeps its default, which shows the career table is
            // untouched.
            assertEquals("ZOE", GameState.topNames[6]);
            assertEquals("BORIS", GameState.topNames[1]);
        }
    }

    static class HighScores extends Menu {
        public void run() {
            waitShows("CAREER");
            GameState.topNames[4] = "EVE";
            GameState.topScores[4] = 1111;
            GameState.topNames[5] = "NED";
            GameState.topScores[5] = 9999;
            keys(DOWN, DOWN, FIRE);
            waitShows("5. EVE");
            // Each list must appear strictly below the one before, ending with the default last
            // endless entry.
            int[] y = {find("CAREER"), find("1. ANNA"), find("5. EVE"), find("ENDLESS"), find("1. NED"),
                    find("5. JONAS")};
            for (int i = 1; i < y.length; i++) {
                assertTrue(y[i - 1] >= 0 && y[i] > y[i - 1]);
            }
            assertEquals(y[2], find("1111"));
            assertEquals(y[4], find("9999"));
        }
    }

    static class Options extends Menu {
        public void run() {
            waitShows("CAREER");
            keys(DOWN, DOWN, DOWN, FIRE);
            waitShows("SOUND: OFF");
            assertTrue(find("EFFECTS") >= 0);
            keys(FIRE);
            waitShows("SOUND: ON");
            assertTrue(GameState.soundEnabled);
            keys(DOWN, FIRE);
            waitShows("MUSIC");
            assertTrue(GameState.musicMode);
            assertEquals(9, Resources.playingIds[0]);
            GameState.musicMode = false;
            // The music setting is saved at once.
            GameState.loadGame();
            assertTrue(GameState.musicMode);
            GameState.highestSlot = 5;
            GameState.topScores[0] = 1;
            keys(DOWN, FIRE);
            waitShows("PROGRESS RESET");
            assertEquals(0, GameState.highestSlot);
            assertEquals(10000, GameState.topScores[0]);
            GameState.highestSlot = 5;
            // The reset is saved as well, not only applied in memory.
            GameState.loadGame();
            assertEquals(0, GameState.highestSlot);
            keys(DOWN, FIRE);
            waitShows("CAREER");
        }
    }

    static class MultiTap implements Runnable {
        public void run() {
            Widget f = Widget.createTextField(Widget.createBox(0, 0, 176, 208), 1, "", 4, 1);
            // A new empty field paints its cursor before any key.
            f.paint(Image.createImage(176, 208).getGraphics());
            // 2 x5, 3 3, the timer, 3, # 4, * *, 4 5 (full) 7 5, * x5; the field holds 4 letters
            int[] keys = {64, 64, 64, 64, 64, 128, 128, -1, 128, 32768, 256, 16384, 16384, 256, 512, 1024, 512,
                    16384, 16384, 16384, 16384, 16384};
            // Pressing the same key again replaces the last letter (AD to AE). Once the field is
            // full, 7 is ignored but 5 still cycles j to k. A * on an empty field leaves it empty.
            String[] texts = {"A", "B", "C", "2", "A", "AD", "AE", "AE", "AED", "AED", "AEDg", "AED", "AE",
                    "AEg", "AEgj", "AEgj", "AEgk", "AEg", "AE", "A", "", ""};
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] < 0) {
                    // two seconds end the letter
                    f.setValue(1, 2001);
                    f.processKey(0);
                } else {
                    f.processKey(keys[i]);
                }
                assertEquals("step " + i, texts[i], f.getText());
            }
        }
    }

    /** A phone with no saved game, the game just started. */
    static void newUser() {
        try {
            // An exception here means there was no store to delete.
            RecordStore.deleteRecordStore("AlbeVio");
        } catch (Exception none) {
        }
        Emulator.restart();
    }

    @Before
    public void setUp() {
        newUser();
    }

    @AfterClass
    public static void tearDown() {
        // Leaves no saved game behind for other test classes.
        newUser();
    }

    @Test
    public void mainMenuShowsTheStringTableInTheBitmapFont() {
        Emulator.run(MainMenu.class);
    }

    @Test
    public void softKeyIconsShowOnEachMenu() {
        Emulator.run(SoftKeys.class);
    }

    @Test
    public void exitEndsTheMidlet() {
        try {
            Emulator.run(Exit.class);
        } finally {
            // This runs even when the MIDlet fails to end.
            Emulator.start(Emulator.LAUNCHER);
        }
    }

    @Test
    public void levelSelectOpensSlotsUpToTheHighestAndScrolls() {
        Emulator.run(LevelSelect.class);
    }

    @Test
    public void wonLevelOpensTheNextSlotAndProgressLoadsAtStart() {
        Emulator.run(Won.class);
        Emulator.restart();
        Emulator.run(Reloaded.class);
    }

    @Test
    public void lostLevelRetriesOrGoesBack() {
        Emulator.run(Lost.class);
    }

    @Test
    public void nameEntryPutsTheCareerScoreInTheCareerTable() {
        Emulator.run(NameEntry.class);
    }

    @Test
    public void endlessOverPutsTheScoreInTheEndlessTable() {
        Emulator.run(EndlessOver.class);
    }

    @Test
    public void highScoresShowBothTables() {
        Emulator.run(HighScores.class);
    }

    @Test
    public void optionsSwitchSoundAndMusicAndResetProgress() {
        Emulator.run(Options.class);
    }

    @Test
    public void multiTapEditing() {
        Emulator.run(MultiTap.class);
    }
}
