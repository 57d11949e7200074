/*
 * An abstract MIDlet base that handles startup, packed resource banks, sound and key mapping.
 * startApp starts a splash thread on the first call and calls showGame on later calls. showGame
 * loads the index, builds the GameView and calls the subclass hooks. loadIndex reads "/0" into a
 * table of offset and length per entry. seekChunk finds which "/N" bank holds an entry, keeps that
 * one bank in chunkData and sets chunkOffset and chunkLength. readChunk, readImage and readStream
 * build their results from that shared state, which is why they are synchronized. Sounds are
 * cached by id and played through a single Player channel.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public abstract class Resources extends MIDlet {

    /**
     * Created once by showGame; a non-null value makes later showGame calls do nothing.
     */
    public GameView canvas;

    public static Resources midlet;

    public static Display display;

    public static String[] strings;

    /**
     * Per entry, [0] is the offset within its bank and [1] is the length, as decoded by loadIndex.
     */
    public static int[][] index;

    public static int bankIndex;

    /**
     * The current bank's bytes and the last sought entry's range. seekChunk writes them and the
     * synchronized readers use them.
     */
    public static byte[] chunkData;

    public static int chunkOffset;

    public static int chunkLength;

    private static final int MAX_CHANNELS = 1;

    /**
     * All channel arrays have MAX_CHANNELS entries, so playSound only ever uses index 0.
     */
    public static Player[] players = new Player[MAX_CHANNELS];

    public static int[] playingIds = new int[MAX_CHANNELS];

    public static long[] playStartTimes = new long[MAX_CHANNELS];

    public static Hashtable soundCache = new Hashtable();

    public static boolean destroyed = false;

    public abstract void initGame();

    public abstract void update();

    public abstract void pause();

    public abstract void resume();

    public abstract void render(Graphics g);

    public abstract void onKeyPressed(int key);

    public abstract void onKeyReleased(int key);

    public Resources() {
    }

    public Resources(int unused) {
        this();
    }

    /**
     * The offset 0xFFFFF, the largest value the 20-bit field can hold, means the entry has no data
     * and gives null. A chunk as long as its whole bank is returned as the bank array itself, not
     * as a copy.
     */
    public static synchronized byte[] readChunk(int id) throws IOException {
        seekChunk(id);
        if (chunkOffset == 0xFFFFF) {
            return null;
        } else if (chunkData.length == chunkLength) {
            return chunkData;
        } else {
            byte[] result = new byte[chunkLength];
            System.arraycopy(chunkData, chunkOffset, result, 0, chunkLength);
            return result;
        }
    }

    public static synchronized Image readImage(int id) throws IOException {
        seekChunk(id);
        if (chunkOffset == 0xFFFFF) {
            return null;
        } else {
            return Image.createImage(chunkData, chunkOffset, chunkLength);
        }
    }

    public static synchronized DataInputStream readStream(int id) throws IOException {
        seekChunk(id);
        if (chunkOffset == 0xFFFFF) {
            return null;
        } else {
            return new DataInputStream(new ByteArrayInputStream(chunkData, chunkOffset, chunkLength));
        }
    }

    /**
     * Replaces the string table with entry id, stored as an unsigned-short count followed by that
     * many UTF strings. An IOException is swallowed.
     */
    public static void loadStrings(int id) {
        try {
            DataInputStream in = readStream(id);
            strings = new String[in.readUnsignedShort()];
            for (int i = 0; i < strings.length; ++i) {
                strings[i] = in.readUTF();
            }
            in.close();
        } catch (IOException ex) {
        }
    }

    /**
     * If the id is already on a channel and started, only its start time is refreshed. If it is
     * stopped and playOnce is false, it is restarted. Otherwise the bytes come from soundCache or
     * readChunk, and channel 0 is closed and replaced. playOnce true passes -1 to setLoopCount,
     * which MMAPI treats as looping indefinitely; false plays once.
     */
    public static void playSound(int id, boolean playOnce) {
        if (destroyed) {
            return;
        }
        try {
            long oldestTime = 0;
            for (int i = 0; i < MAX_CHANNELS; ++i) {
                if (playingIds[i] == id) {
                    if (players[i].getState() == Player.STARTED) {
                        playStartTimes[i] = System.currentTimeMillis();
                        return;
                    } else {
                        if (!playOnce) {
                            players[i].stop();
                            // Reached only when playOnce is false, so the loop count is 1.
                            players[i].setLoopCount(playOnce ? -1 : 1);
                            players[i].start();
                            playStartTimes[i] = System.currentTimeMillis();
                            return;
                        }
                    }
                }
            }
            byte[] data = (byte[]) soundCache.get(new Integer(id));
            if (data == null) {
                data = readChunk(id);
                if (data == null) {
                    return;
                }
                soundCache.put(new Integer(id), data);
            }
            // The old player is closed before playingIds and the new player replace it on the
            // single channel.
            if (players[0] != null) {
                players[0].close();
            }
            playingIds[0] = id;
            String type = "audio/";
            // The MIME type is chosen from the leading byte, or the first two bytes for MIDI. Any
            // unmatched start falls back to a tone sequence.
            if (data[0] == 'R') {
                type += "x-wav";
            } else if (data[0] == 'I') {
                type += "mpeg";
            } else if (data[0] == 'M' && data[1] == 'T') {
                type += "midi";
            } else if (data[0] == '#') {
                type += "amr";
            } else {
                type += "x-tone-seq";
            }
            players[0] = Manager.createPlayer(new ByteArrayInputStream(data), type);
            players[0].setLoopCount(playOnce ? -1 : 1);
            players[0].start();
            playStartTimes[0] = System.currentTimeMillis();
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops players without closing them, so playSound can restart a stopped player for the same
     * id. Errors are ignored.
     */
    public static void stopSound() {
        try {
            for (int i = 0; i < MAX_CHANNELS; ++i) {
                if (players[i] != null) {
                    players[i].stop();
                }
            }
        } catch (Throwable ex) {
        }
    }

    public static void exitApp() {
        // Setting this first makes playSound a no-op and keeps destroyApp from notifying again.
        destroyed = true;
        midlet.notifyDestroyed();
    }

    public static int startCount = 0;

    /**
     * After a pause the MIDP runtime calls startApp again, which goes to showGame. showGame
     * returns at once if the canvas already exists.
     */
    public final void startApp() {
        if (startCount == 0) {
            (new SplashScreen(this)).startThread();
            startCount++;
        } else {
            showGame();
        }
    }

    /**
     * Must run before showGame uses display and exitApp uses midlet.
     */
    public void initDisplay() {
        midlet = this;
        display = Display.getDisplay(this);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        if (!destroyed) {
            notifyDestroyed();
        }
    }

    /**
     * First asks a class loaded by name to fill params[1] through equals. If that class is absent
     * or anything throws, it falls back to a classpath resource. A null result from either path
     * throws RuntimeException.
     */
    public static InputStream openResource(String fileName) {
        InputStream in = null;
        try {
            Object[] params = new Object[]{fileName, null};
            Class.forName("com.infusio.ifpm.emulator.Res").newInstance().equals(params);
            in = (InputStream) params[1];
        } catch (Exception ex) {
            in = System.out.getClass().getResourceAsStream(fileName);
        }
        if (in == null) {
            throw new RuntimeException("Resource " + fileName + " not found.");
        }
        return in;
    }

    /**
     * "/0" holds an unsigned-short count, then a 4-byte int and 1 byte per entry. For example, int
     * 0x00040002 and byte 0x10 give offset 0x40 = 64 and length (0x2 << 8) | 0x10 = 528. Entry 0
     * is then read as the initial string table.
     */
    private static void loadIndex() throws IOException {
        DataInputStream in = new DataInputStream(openResource("/0"));
        index = new int[in.readUnsignedShort()][2];
        for (int i = 0; i < index.length; ++i) {
            int value = in.readInt();
            int byteValue = in.readByte();
            // upper 20 bits: offset in bank; lower 12 bits plus the extra byte: length
            index[i][0] = (value >>> 12) & 0xFFFFF;
            index[i][1] = ((value & 0xFFF) << 8) | (byteValue & 0xFF);
        }
        in.close();
        in = readStream(0);
        strings = new String[in.readUnsignedShort()];
        for (int i = 0; i < strings.length; ++i) {
            strings[i] = in.readUTF();
        }
        in.close();
    }

    /**
     * Reads the whole stream in 4 KB steps until read returns 0 or -1.
     */
    private static byte[] readResource(String fileName) throws IOException {
        InputStream in = openResource(fileName);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int length;
        while ((length = in.read(buffer)) > 0) {
            out.write(buffer, 0, length);
        }
        in.close();
        out.close();
        return out.toByteArray();
    }

    /**
     * For example, with offsets [0, 100, 0, 40], entry 1 lies in bank 1 and entry 3 in bank 2.
     * Only one bank is held at a time, and it is reloaded whenever a different bank is needed. An
     * id past the table end throws ArrayIndexOutOfBoundsException.
     */
    private static void seekChunk(int id) throws IOException {
        // every entry with offset 0 starts a new bank file
        int chunkId = 0;
        for (int i = 0; ; ++i) {
            if (index[i][0] == 0) {
                ++chunkId;
            }
            if (i == id) {
                break;
            }
        }
        if (chunkId != bankIndex) {
            chunkData = readResource("/" + Integer.toString(chunkId));
            bankIndex = chunkId;
        }
        chunkOffset = index[id][0];
        chunkLength = index[id][1];
    }

    /**
     * Positive codes are MIDP key codes: 48 to 57 for digits 0 to 9, 42 for the star key and 35
     * for the pound key. Keys 2, 4, 5, 6 and 8 share results 1 to 5 with the negative codes -1 to
     * -5; for example, 56 and -2 both give 2. Unlisted codes give 0.
     */
    public static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case 53:
            case -5:
                return 5;
            case 54:
            case -4:
                return 4;
            case 52:
            case -3:
                return 3;
            case 56:
            case -2:
                return 2;
            case 50:
            case -1:
                return 1;
            case 35:
                return 14;
            case 42:
                return 12;
            case 48:
                return 13;
            case 49:
                return 6;
            case 51:
                return 7;
            case 55:
                return 8;
            case 57:
                return 9;
            case -6:
                return 10;
            case -7:
                return 11;
        }
        return 0;
    }

    /**
     * Loads the index, creates the view and runs initGame before making the view current. Any
     * failure is printed and the MIDlet is destroyed.
     */
    public void showGame() {
        if (canvas == null) {
            try {
                loadIndex();
                canvas = new GameView(this);
                initGame();
                display.setCurrent(canvas);
            } catch (Throwable ex) {
                ex.printStackTrace();
                notifyDestroyed();
            }
        }
    }
}
