package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** The rules under the menus: the two high-score tables, slot scores and ranks, saving. */
public class GameStateTest {
    static class TopScores implements Runnable {
        static String insert(boolean career, String name, int score) {
            GameState.playerName = name;
            GameState.currentScore = score;
            return GameState.insertTopScore(career) + " " + rows(career ? 0 : 5);
        }

        static String rows(int from) {
            String s = "";
            for (int i = from; i < from + 5; i++) {
                s += GameState.topNames[i] + " " + GameState.topScores[i] + (i < from + 4 ? ", " : "");
            }
            return s;
        }

        public void run() {
            GameState.resetTopScores();
            String endless = rows(5);
            assertEquals("true ANNA 10000, BORIS 7500, ZED 6000, CLARA 5000, DENIS 3000",
                    insert(true, "ZED", 6000));
            // one row per name in the career table: a lower score is dropped, a higher one moves it
            assertEquals("false ANNA 10000, BORIS 7500, ZED 6000, CLARA 5000, DENIS 3000",
                    insert(true, "ZED", 4000));
            assertEquals("true ANNA 10000, ZED 8000, BORIS 7500, CLARA 5000, DENIS 3000",
                    insert(true, "ZED", 8000));
            // a tie lands above the older row
            assertEquals("true ANNA 10000, ZED 8000, AMY 7500, BORIS 7500, CLARA 5000",
                    insert(true, "AMY", 7500));
            assertEquals("false ANNA 10000, ZED 8000, AMY 7500, BORIS 7500, CLARA 5000",
                    insert(true, "BOB", 100));
            assertEquals(endless, rows(5));
            String career = rows(0);
            insert(false, "ZED", 9000);
            assertEquals("true FELIX 10000, ZED 9000, ZED 9000, GRETA 7500, HUGO 5000",
                    insert(false, "ZED", 9000));
            assertEquals(career, rows(0));
        }
    }

    static class Slots implements Runnable {
        public void run() {
            // happyKids, angryKids, rank
            int[][] ranks = {{1, 4, 0}, {40, 4, 0}, {1, 5, 1}, {1, 29, 1}, {1, 30, 2}};
            GameState.selectedSlot = 30;
            GameState.currentScore = 123;
            for (int i = 0; i < ranks.length; i++) {
                GameState.happyKids = ranks[i][0];
                GameState.angryKids = ranks[i][1];
                GameState.recordScore();
                assertEquals("rank " + i, ranks[i][2], GameState.slotRanks[29]);
            }
            assertEquals(123, GameState.slotScores[29]);
            // the endless slot 31 keeps no slot score
            GameState.selectedSlot = 31;
            GameState.currentScore = 999;
            GameState.recordScore();
            assertEquals(123, GameState.slotScores[29]);

            GameState.setHighestSlot(3);
            GameState.setHighestSlot(2);
            assertEquals(3, GameState.highestSlot);
            GameState.setHighestSlot(31);
            assertEquals(3, GameState.highestSlot);
            GameState.setHighestSlot(30);
            assertEquals(30, GameState.highestSlot);
        }
    }

    static class SaveLoad implements Runnable {
        static void set(String name, int score, int rank, int slot, boolean musicMode) {
            GameState.playerName = name;
            GameState.slotScores[4] = score;
            GameState.slotRanks[4] = rank;
            GameState.topNames[9] = name;
            GameState.topScores[9] = score;
            GameState.highestSlot = slot;
            GameState.musicMode = musicMode;
        }

        static String get() {
            return GameState.playerName + " " + GameState.slotScores[4] + " " + GameState.slotRanks[4] + " "
                    + GameState.topNames[9] + " " + GameState.topScores[9] + " " + GameState.highestSlot + " "
                    + GameState.musicMode;
        }

        public void run() {
            set("ZOE", 777, 1, 5, true);
            GameState.saveGame(false);
            set("", 0, -1, 0, false);
            GameState.loadGame();
            assertEquals("ZOE 777 1 ZOE 777 5 true", get());
            set("AL", 5, 0, 2, false);
            try {
                // an old record (this one as version 1) is ignored, and so is a missing store
                RecordStore rs = RecordStore.openRecordStore("AlbeVio", false);
                byte[] old = rs.getRecord(1);
                old[0] = 1;
                rs.setRecord(1, old, 0, old.length);
                rs.closeRecordStore();
                GameState.loadGame();
                assertEquals("AL 5 0 AL 5 2 false", get());
                RecordStore.deleteRecordStore("AlbeVio");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            GameState.loadGame();
            assertEquals("AL 5 0 AL 5 2 false", get());
            // and the next save makes the store anew
            GameState.saveGame(false);
            set("", 0, -1, 0, true);
            GameState.loadGame();
            assertEquals("AL 5 0 AL 5 2 false", get());
        }
    }

    @Before
    public void setUp() {
        MenuTest.newUser();
    }

    @AfterClass
    public static void tearDown() {
        MenuTest.newUser();
    }

    @Test
    public void insertTopScoreKeepsTwoTablesAndOneCareerRowPerName() {
        Emulator.run(TopScores.class);
    }

    @Test
    public void recordScoreRanksAndBoundsAndHighestSlotOnlyGrows() {
        Emulator.run(Slots.class);
    }

    @Test
    public void saveLoadRoundTripAndMissingOrOldRecord() {
        Emulator.run(SaveLoad.class);
    }
}
