/*
 * Keeps the game's global state in static fields and stores it as record 1 of one record store.
 * initGame allocates the per-slot arrays, fills both top-score tables with defaults and picks a
 * language from the device locale, then calls loadGame, which overwrites these values from a saved
 * version-2 record if one exists. Finishing a level through recordScore stores the slot's score
 * and rank, advances the level and saves; insertTopScore places currentScore into one of two
 * five-entry tables. The class also builds a two-layer widget scene on first use and routes sound
 * effects by the soundEnabled and musicMode flags.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class GameState
        implements FrameGroups {

    public static boolean playing;
    public static boolean careerMode;
    public static boolean gameInitialized = false;
    public static boolean resourcesLoaded = false;
    public static boolean ready = false;
    public static boolean paused = false;
    public static boolean hasNewRecord;
    public static String playerName = "";
    /**
     * One score per slot, 30 entries, indexed by slot number minus one.
     */
    public static int[] slotScores;
    /**
     * Accumulates bonusFlag bits across levels by OR, so a bit once set stays set until
     * resetProgress.
     */
    public static byte badgeFlags;
    public static int MIN_LEVEL = 0;
    public static int MAX_LEVEL = 9;
    public static int currentLevel = MIN_LEVEL;
    public static int[] slotRanks;
    /**
     * Two tables of five share these arrays: indices 0 to 4 and 5 to 9, each kept in descending
     * score order by insertTopScore.
     */
    public static String[] topNames = new String[10];
    public static final String[] defaultNames = {"ANNA", "BORIS", "CLARA", "DENIS", "ELENA", "FELIX", "GRETA", "HUGO",
            "IRIS", "JONAS"};
    public static int[] topScores;
    public static final int[] defaultScores = {10000, 7500, 5000, 3000, 1500, 10000, 7500, 5000, 3000, 1500};
    public static boolean[] achieved = {false, false, false, false};
    public static int highestSlot;
    public static Widget activeScene = null;
    public static boolean gamePaused = false;
    public static Widget mainScene;
    public static Widget leftLayer;
    public static Widget rightLayer;
    public static int currentScore;
    public static int happyKids;
    public static int angryKids;
    public static byte bonusFlag;
    public static boolean levelMusic = false;
    public static byte defaultCode = -10;
    public static Widget setupScreen = null;
    /**
     * Slot numbers are 1-based here, so slot 2 is stored at index 1 of slotScores and slotRanks.
     */
    public static int selectedSlot = 2; //slot seleccionat en el menú de seleccio de slot
    public static boolean musicMode;
    public static GameCanvas gameCanvas = null;
    public static GameScreen gameScreen = null;
    public static int localeIndex;
    public static final int[] localizedFrames = {58, 71, 43, 38, 78};
    public static boolean soundEnabled;
    public static int bonusPoints = 0;

    public static void initResources() {
        // The flag makes the font registration run once, however often this is called.
        if (!resourcesLoaded) {
            resourcesLoaded = true;
            Draw.registerFont(16, 100, 1);
            Draw.registerFont(17, 101, 2);
            Draw.selectFont(1);
        }
    }

    public static void resetActiveScene() {
        activeScene = null;
        // A fresh box the same 176 by 208 size as mainScene replaces any previous scene.
        activeScene = Widget.createBox(0, 0, 176, 208);
    }

    /**
     * Called only from getMainScene, which builds the scene on first request; leftLayer and
     * rightLayer show frames 0 and 1 of the same image, and validate runs after all children are
     * added.
     */
    private static void buildScenes() {
        mainScene = Widget.createBox(0, 0, 176, 208);
        Widget vbox;
        Widget tbox = Widget.createToggle(mainScene, true);
        Widget.createGroup(tbox);
        vbox = Widget.createToggled(tbox, false);
        leftLayer = Widget.createImageBox(vbox, 28);
        Widget.createGroup(vbox);
        rightLayer = Widget.createImageBox(vbox, 28);
        leftLayer.getImage().setFrame(0);
        rightLayer.getImage().setFrame(1);
        mainScene.validate();
    }

    public static Widget getMainScene() {
        if (mainScene == null) {
            buildScenes();
        }
        return mainScene;
    }

    public static void updateLayers(boolean leftChecked, boolean rightChecked) {
        // Only leftLayer is checked because buildScenes assigns both layers together; before the
        // scene exists this does nothing.
        if (leftLayer != null) {
            leftLayer.setVisible(leftChecked);
            rightLayer.setVisible(rightChecked);
            mainScene.validate();
        }
    }

    public static int getMaxLayerValue() {
        if (leftLayer != null) {
            // Returns the taller of the two layers' total heights, or 0 before the scene has been
            // built.
            return Math.max(leftLayer.getTotalHeight(), rightLayer.getTotalHeight());
        }
        return 0;
    }

    private static int detectLocale() {
        String language = "";
        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
            // Character 45 is the hyphen, so a locale such as "en-US" yields the language "en" and
            // a locale with no hyphen is used whole.
            int nameSeparator = locale.indexOf(45);
            int countrySeparator;
            if (nameSeparator != -1) {
                language = locale.substring(0, nameSeparator);
                countrySeparator = locale.substring(nameSeparator + 1).indexOf(45);
            } else {
                language = locale;
            }
        }
        // An exact match gives that index into FrameGroups.LANGUAGES; a null property leaves the
        // empty string, and no match falls back to index 0.
        for (int i = 0; i < FrameGroups.LANGUAGES.length; i++) {
            if (language.compareTo(FrameGroups.LANGUAGES[i]) == 0) {
                return i;
            }
        }
        return 0;
    }

    public static void initGame() {
        if (!gameInitialized) {
            gameInitialized = true;
            slotScores = new int[30];
            for (int i = 0; i < defaultNames.length; i++) {
                topNames[i] = defaultNames[i];
            }
            topScores = new int[defaultScores.length];
            slotRanks = new int[30];
            hasNewRecord = false;
            // Defaults are set before loadGame so they remain when no saved record exists or it
            // cannot be read.
            resetTopScores();
            for (int i = 0; i < 30; i++) {
                slotRanks[i] = -1;
            }
            localeIndex = detectLocale();
            loadGame();
        }
    }

    public static void saveGame(boolean newRecord) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            // record format version
            dos.writeByte(2);
            if (newRecord) {
                hasNewRecord = true;
            }
            dos.writeBoolean(hasNewRecord);
            dos.writeUTF(playerName);
            for (int i = 0; i < slotScores.length; i++) {
                dos.writeInt(slotScores[i]);
            }
            dos.writeByte(badgeFlags);
            dos.writeInt(currentLevel);
            for (int i = 0; i < slotRanks.length; i++) {
                dos.writeInt(slotRanks[i]);
            }
            for (int i = 0; i < topNames.length; i++) {
                dos.writeUTF(topNames[i]);
            }
            for (int i = 0; i < topScores.length; i++) {
                dos.writeInt(topScores[i]);
            }
            for (int i = 0; i < achieved.length; i++) {
                dos.writeBoolean(achieved[i]);
            }
            dos.writeInt(highestSlot);
            dos.writeBoolean(musicMode);
            dos.writeByte(localeIndex);
            dos.close();
            rs = RecordStore.openRecordStore("AlbeVio", true);
            // A next record ID of 1 means the store holds no record yet, so addRecord creates
            // record 1; otherwise record 1 is overwritten.
            if (rs.getNextRecordID() == 1) {
                rs.addRecord(baos.toByteArray(), 0, baos.size());
            } else {
                rs.setRecord(1, baos.toByteArray(), 0, baos.size());
            }
        } catch (Throwable t) {
            // Errors are printed and swallowed, leaving any earlier saved record as it was.
            System.out.println("save error:" + t.toString());
        }
        // Closing sits in its own try so it still runs when writing failed after the store was
        // opened.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Throwable t) {
        }
    }

    public static void loadGame() {
        RecordStore rs = null;
        try {
            // The store is not created here, so on first run opening throws and every field keeps
            // the value initGame gave it.
            rs = RecordStore.openRecordStore("AlbeVio", false);
            byte[] trans = rs.getRecord(1);
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(trans));
            byte version = dis.readByte();
            // A record with any other version is ignored and the current fields stay unchanged.
            if (version == 2) {
                hasNewRecord = dis.readBoolean();
                playerName = dis.readUTF();
                // The number of values read comes from the array lengths, so the arrays must
                // already be allocated by initGame before this runs.
                for (int i = 0; i < slotScores.length; i++) {
                    slotScores[i] = dis.readInt();
                }
                badgeFlags = dis.readByte();
                currentLevel = dis.readInt();
                for (int i = 0; i < slotRanks.length; i++) {
                    slotRanks[i] = dis.readInt();
                }
                for (int i = 0; i < topNames.length; i++) {
                    topNames[i] = dis.readUTF();
                }
                for (int i = 0; i < topScores.length; i++) {
                    topScores[i] = dis.readInt();
                }
                for (int i = 0; i < achieved.length; i++) {
                    achieved[i] = dis.readBoolean();
                }
                highestSlot = dis.readInt();
                musicMode = dis.readBoolean();
                localeIndex = dis.readByte();
            }
            dis.close();
        } catch (Throwable t) {
        }
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Throwable t) {
        }
    }

    public static int getSlotRank(int slot) {
        // Returns -1 for slots outside 0 to 29; a stored -1 also marks a slot with no rank yet.
        if (slot < 0 || slot >= 30) {
            return -1;
        }
        return slotRanks[slot];
    }

    public static void setHighestSlot(int slot) {
        // Only raises highestSlot, never lowers it.
        if (slot >= 0 && slot <= 30 && slot > highestSlot) {
            highestSlot = slot;
        }
    }

    public static void recordScore() {
        if (selectedSlot > slotScores.length) {
            return;
        }
        // Slot n writes to index n-1; the level is capped at MAX_LEVEL.
        slotScores[selectedSlot - 1] = currentScore;
        badgeFlags = (byte) (badgeFlags | bonusFlag);
        if (currentLevel < MAX_LEVEL) {
            currentLevel++;
        }
        // rank 0, 1 or 2 as fewer than 5, fewer than 30 or more kids turned angry (2 with no kids)
        int kids = happyKids + angryKids;
        // For example 8 happy and 2 angry kids give kids 10, good 50, excellent 300 and product
        // 20, so the rank is 0.
        int excellent = kids * 30;
        int good = kids * 5;
        int product = angryKids * kids;
        if (product < good) {
            slotRanks[selectedSlot - 1] = 0;
        } else if (product < excellent) {
            slotRanks[selectedSlot - 1] = 1;
        } else {
            slotRanks[selectedSlot - 1] = 2;
        }
        saveGame(true);
    }

    public static boolean insertTopScore(boolean isHighScore) {
        int position;
        int start;
        int end;
        // true selects the table at indices 0 to 4, false the one at 5 to 9.
        if (isHighScore) {
            start = 0;
            end = 5;
        } else {
            start = 5;
            end = topScores.length;
        }
        position = start;
        // position ends at the first entry not above currentScore, so a tie goes above the
        // existing entry; with 10000, 7500, 5000, 3000, 1500 and a score of 6000, position is 2.
        while (position < end && currentScore < topScores[position]) {
            position++;
        }
        // A score below every entry of the table is not inserted.
        if (position >= end) {
            return false;
        }
        boolean found = false;
        int equalPos = start;
        // only the first table keeps one entry per player name
        if (isHighScore) {
            while (equalPos < end && !found) {
                found = playerName.equals(topNames[equalPos]);
                if (!found) {
                    equalPos++;
                }
            }
        }
        if (found) {
            // The player's existing entry is already higher, so it is kept and nothing changes.
            if (position > equalPos) {
                return false;
            }
            if (position == equalPos) {
                topScores[equalPos] = currentScore;
                return true;
            }
            if (position >= equalPos) {
                return true;
            }
            // Entries from position down to the player's old row shift one place, overwriting that
            // old row, so the name still appears once.
            int k = equalPos;
            while (position < k) {
                topScores[k] = topScores[k - 1];
                topNames[k] = topNames[k - 1];
                k--;
            }
            topScores[position] = currentScore;
            topNames[position] = playerName;
            return true;
        }
        // Without a matching name, entries from position on move down one place and the table's
        // last entry is dropped.
        int i = end;
        while (position < i - 1) {
            topScores[i - 1] = topScores[i - 2];
            topNames[i - 1] = topNames[i - 2];
            i--;
        }
        topScores[position] = currentScore;
        topNames[position] = playerName;
        return true;
    }

    public static void decrementLevel() {
        if (currentLevel > MIN_LEVEL) {
            currentLevel--;
        }
        // Saving happens even when the level was already at MIN_LEVEL.
        saveGame(true);
    }

    public static void autoSave() {
        saveGame(true);
    }

    /**
     * Top-score tables, playerName, musicMode and localeIndex are left untouched, and nothing is
     * saved here; a later saveGame is needed to persist the reset.
     */
    public static void resetProgress() {
        hasNewRecord = false;
        badgeFlags = 0;
        currentLevel = MIN_LEVEL;
        for (int i = 0; i < slotScores.length; i++) {
            slotScores[i] = -1;
        }
        for (int i = 0; i < slotRanks.length; i++) {
            slotRanks[i] = -1;
        }
        highestSlot = 0;
        for (int i = 0; i < achieved.length; i++) {
            achieved[i] = false;
        }
    }

    public static void resetTopScores() {
        for (int i = 0; i < topNames.length; i++) {
            topNames[i] = defaultNames[i];
        }
        for (int i = 0; i < topScores.length; i++) {
            topScores[i] = defaultScores[i];
        }
    }

    public static void playEffect(int effectId) {
        if (!soundEnabled) {
            return;
        }
        // Effects 8 and 9 play only when musicMode is set, and all other effects play only when it
        // is not, so the two groups never sound together.
        if (effectId == 8 || effectId == 9) {
            if (!musicMode) {
                return;
            }
            // The second argument is true only for effects 8 and 9.
            Resources.playSound(effectId, true);
        } else {
            if (musicMode) {
                return;
            }
            Resources.playSound(effectId, false);
        }
    }

    public static void setSoundEnabled(boolean enabled) {
        // Sound is stopped only when switching from enabled to disabled.
        if (soundEnabled && !enabled) {
            Resources.stopSound();
        }
        soundEnabled = enabled;
    }

    public static void stopMusic() {
        Resources.stopSound();
    }

    public static void refreshAudio() {
        if (!soundEnabled) {
            return;
        }
        // In music mode the chosen music is restarted through playEffect; otherwise any playing
        // sound is stopped.
        if (musicMode) {
            // levelMusic picks the music of a level or that of the menus.
            int effect = levelMusic ? 8 : 9;
            playEffect(effect);
            return;
        }
        Resources.stopSound();
    }

    public static boolean isLocalized(int code) {
        // A linear search, returning true when code equals any entry of localizedFrames.
        for (int i = 0; i < localizedFrames.length; i++) {
            if (localizedFrames[i] == code) {
                return true;
            }
        }
        return false;
    }
}
