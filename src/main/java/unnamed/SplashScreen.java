package unnamed;

import AlbeVio.AlbeVio;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Shows a logo for a fixed time on its own thread, then starts the game MIDlet.
 */
public class SplashScreen extends Canvas implements Runnable {
    private int frameMillis;
    private long durationMillis;
    private long elapsedMillis;

    public static MIDlet midlet;
    private Image logoImage;

    private byte magic = 2;
    private final byte[] rc4State = new byte[256];       // RC4 permutation
    private int rc4I;                                    // RC4 i index
    private int rc4J;                                    // RC4 j index

    private int hashA;                                   // SHA-1 state word A
    private int hashB;                                   // SHA-1 state word B
    private int hashC;                                   // SHA-1 state word C
    private int hashD;                                   // SHA-1 state word D
    private int hashE;                                   // SHA-1 state word E
    /**
     * Advanced by 512 for each 64-byte block processed.
     */
    private long byteCount;                              // bits hashed in full blocks
    private int bufferedCount;                           // bytes buffered in blockBuffer
    private byte[] blockBuffer;                          // 64-byte block buffer
    private int[] wordBuffer;                            // 80-word schedule buffer

    private int decodeIndex = 0;
    public static int[] lookupTable = new int[20];

    /**
     * Key-scheduling step. The key must be non-empty, because its bytes are reused modulo its
     * length.
     */
    private final void initKeystream(byte[] key) {
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        for (int i = 0, j = 0; i < 256; i++) {
            j = ((j + rc4State[i]) + key[i % key.length]) & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
        }
        rc4I = 0;
        rc4J = 0;
    }

    private final void cipherInPlace(byte[] data, int offset, int length) {
        rc4Crypt(data, offset, data, offset, length);
    }

    /**
     * The i and j indices persist across calls, so consecutive calls continue a single keystream.
     * src and dst may be the same array.
     */
    private final void rc4Crypt(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        int i = rc4I;
        int j = rc4J;
        for (int k = 0; k < len; k++) {
            i = (i + 1) & 0xff;
            j = (j + rc4State[i]) & 0xff;
            byte tmp = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = tmp;
            dst[dstOff + k] = (byte) (src[srcOff + k] ^ rc4State[(rc4State[i] + rc4State[j]) & 0xff]);
        }
        rc4I = i;
        rc4J = j;
    }

    // SHA-1 initial state
    private final void resetHash() {
        hashA = 0x67452301;
        hashB = 0xefcdab89;
        hashC = 0x98badcfe;
        hashD = 0x10325476;
        // hashE is assigned again a few lines below. That later value is the one the digest starts
        // from.
        hashE = 0;
        byteCount = 0;
        bufferedCount = 0;
        hashE = -1009589776;
        blockBuffer = new byte[64];
        wordBuffer = new int[80];
    }

    private final void updateHash(byte[] data, int offset, int length) {
        // Top up a partly filled buffer first, so blocks are always hashed in input order.
        if (bufferedCount > 0) {
            int fill = 64 - bufferedCount;
            if (length >= fill) {
                System.arraycopy(data, offset, blockBuffer, bufferedCount, fill);
                processBlock(blockBuffer, 0);
                bufferedCount = 0;
                offset += fill;
                length -= fill;
            }
        }
        while (length >= 64) {
            processBlock(data, offset);
            offset += 64;
            length -= 64;
        }
        // Anything under 64 bytes left over waits in blockBuffer until more data arrives or the
        // digest is finished.
        System.arraycopy(data, offset, blockBuffer, bufferedCount, length);
        bufferedCount += length;
    }

    private final byte[] finishDigest() {
        byte[] digest = new byte[20];
        writeDigest(digest, 0);
        return digest;
    }

    private final void writeDigest(byte[] out, int offset) {
        byte[] buf = blockBuffer;
        if (buf != null) {
            int pos = bufferedCount;
            // The length includes the buffered bytes, counted in bits. For example, 5 buffered
            // bytes after one block gives 512 + 40 = 552.
            long totalBits = byteCount + (pos << 3);
            buf[pos++] = (byte) 128;
            // If the 0x80 marker leaves no room for the 8-byte length, an extra zero-padded block
            // is processed first.
            if (pos > 56) {
                while (pos < 64) {
                    buf[pos++] = 0;
                }
                processBlock(buf, 0);
                pos = 0;
            }
            while (pos < 56) {
                buf[pos++] = 0;
            }
            writeInt(buf, 56, (int) (totalBits >> 32));
            writeInt(buf, 60, (int) totalBits);
            processBlock(buf, 0);
            // Clearing the buffers means a second call only rewrites the finished state. resetHash
            // must run before hashing again.
            blockBuffer = null;
            wordBuffer = null;
        }
        writeInt(out, offset, hashA);
        writeInt(out, offset + 4, hashB);
        writeInt(out, offset + 8, hashC);
        writeInt(out, offset + 12, hashD);
        writeInt(out, offset + 16, hashE);
    }

    private final void processBlock(byte[] block, int offset) {
        int[] w = wordBuffer;
        for (int i = 0; i < 16; i++) {
            // Words are read big-endian. The first byte needs no mask, because shifting it by 24
            // discards its sign-extended bits.
            w[i] = ((block[offset] << 24) | ((block[offset + 1] & 255) << 16)
                   | ((block[offset + 2] & 255) << 8) | (block[offset + 3] & 255));
            offset += 4;
        }
        for (int i = 16; i < 80; i++) {
            int val = (w[(i - 3)] ^ w[(i - 8)]) ^ (w[(i - 14)] ^ w[(i - 16)]);
            // Rotate left by 1.
            w[i] = (val << 1) | (val >>> 31);
        }
        int a = hashA;
        int b = hashB;
        int c = hashC;
        int d = hashD;
        int e = hashE;
        int i = 0;
        for (; i < 20; i++) {
            int tmp = (((a << 5) | (a >>> 27)) + (((b & c) | (~b & d)) + e)) + w[i] + 0x5a827999;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }
        for (; i < 40; i++) {
            int tmp = (((a << 5) | (a >>> 27)) + ((b ^ c) ^ d) + e) + w[i] + 0x6ed9eba1;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }
        for (; i < 60; i++) {
            int tmp = (((a << 5) | (a >>> 27)) + (((b & c) | (b & d) | (c & d)) + e)) + w[i] - 0x70e44324;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }
        for (; i < 80; i++) {
            int tmp = (((a << 5) | (a >>> 27)) + ((b ^ c) ^ d) + e) + w[i] - 0x359d3e2a;
            e = d;
            d = c;
            c = (b << 30) | (b >>> 2);
            b = a;
            a = tmp;
        }
        hashA += a;
        hashB += b;
        hashC += c;
        hashD += d;
        hashE += e;
        byteCount += 512;
    }

    private static void writeInt(byte[] out, int offset, int value) {
        out[offset] = (byte) (value >>> 24);
        out[offset + 1] = (byte) (value >>> 16);
        out[offset + 2] = (byte) (value >>> 8);
        out[offset + 3] = (byte) value;
    }

    public SplashScreen() {
    }

    public SplashScreen(MIDlet midlet) {
        // lookupTable is static, so constructing another splash overwrites the values for every
        // instance.
        lookupTable[0] = 1693962632;
        lookupTable[1] = 164309715;
        lookupTable[2] = -811212741;
        lookupTable[3] = -31692481;
        lookupTable[4] = 837931656;
        lookupTable[5] = 847914778;
        lookupTable[6] = -932293357;
        lookupTable[7] = 1097136081;
        lookupTable[8] = 1075079796;
        lookupTable[9] = -2011904038;
        lookupTable[10] = 1941329472;
        lookupTable[11] = 348641965;
        lookupTable[12] = -886385880;
        lookupTable[13] = 525615460;
        lookupTable[14] = -1170642166;
        lookupTable[15] = 1851069329;
        lookupTable[16] = 1447040106;
        lookupTable[17] = 1693962632;
        lookupTable[18] = 847914778;
        lookupTable[19] = 884619627;
        this.frameMillis = 50;
        this.durationMillis = 2000L;
        this.elapsedMillis = 0L;
        SplashScreen.midlet = midlet;
        loadLogo();
        // Full-screen mode is set before the canvas becomes current, so the first paint uses the
        // whole screen.
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    public static Displayable getOtherDisplayable() {
        // Returns the current displayable unless it is nothing or a splash screen.
        if (Display.getDisplay(midlet).getCurrent() == null) {
            return null;
        }
        if (Display.getDisplay(midlet).getCurrent() instanceof SplashScreen) {
            return null;
        } else {
            return Display.getDisplay(midlet).getCurrent();
        }
    }

    public final void startThread() {
        Thread t = new Thread(this);
        t.start();
    }

    public final void run() {
        // Time only advances while the canvas is shown. A hidden splash loops without advancing
        // elapsedMillis, for as long as it stays hidden.
        while (this.elapsedMillis <= this.durationMillis) {
            if (isShown()) {
                long start = System.currentTimeMillis();
                decodeNextChar();
                repaint();
                serviceRepaints();
                // Each frame lasts at least 50 ms. A slow frame is counted as exactly 50 ms, so
                // the real display time can run past 2 s.
                int elapsed = (int) (System.currentTimeMillis() - start);
                if (elapsed < this.frameMillis) {
                    try {
                        Thread.sleep(this.frameMillis - elapsed);
                    } catch (Exception _e) {
                    }
                    this.elapsedMillis += this.frameMillis - elapsed;
                } else {
                    this.elapsedMillis += this.frameMillis;
                }
            }
        }
        finish();
        try {
            // Exceptions from starting the game are ignored here.
            startGame();
        } catch (Exception _e) {
        }
    }

    private final void finish() {
    }

    private final void loadLogo() {
        try {
            // If loading fails, the MIDlet is destroyed, since there is no logo to show.
            byte[] data = decryptStream(SplashScreen.unscramble("").getClass().getResourceAsStream(SplashScreen.unscramble("0mlnnwj\u007fh({kh")));
            this.logoImage = Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
            midlet.notifyDestroyed();
        }
    }

    /**
     * Reads the whole stream into memory, then decrypts it. Any failure, including a bad format,
     * returns null.
     */
    public final byte[] decryptStream(InputStream in) {
        byte[] buf = new byte[1024];
        int decompressedSize = -1;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The 16-byte key is built from two 8-byte pieces. getBytes uses the platform
            // encoding.
            byte[] key = new byte[16];
            System.arraycopy(unscramble("nimkxk\u0080i").getBytes(), 0, key, 0, 8);
            System.arraycopy(unscramble("iaqh7bpc").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, out.toByteArray());
        } catch (Exception e) {
            return null;
        }
    }

    private final void decodeNextChar() {
        // Each frame decodes one table entry in place, so all 20 entries are done after 20 frames.
        if (decodeIndex < 20) {
            lookupTable[decodeIndex] = SplashScreen.unscramble(new StringBuffer().append("").append((char) lookupTable[decodeIndex]).toString()).charAt(0);
        }
        decodeIndex++;
    }

    /**
     * Relies on the MIDlet being a AlbeVio. Otherwise the cast throws.
     */
    public final void startGame() throws Exception {
        ((AlbeVio) midlet).setUp();
        ((AlbeVio) midlet).tearDown();
    }

    protected final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(16777215);
        if (logoImage != null) {
            g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
        }
    }

    // Payload: magic byte, 7 salt bytes, then an RC4-encrypted body ending in a SHA-1 digest
    private final byte[] decryptPayload(byte[] key, byte[] payload) {
        int totalLen = payload.length;
        // At least 36 bytes are required: 8 header bytes, an 8-byte inner header and the 20-byte
        // digest.
        if (totalLen < 36 || payload[0] != magic) {
            throw new IllegalArgumentException();
        }
        resetHash();
        // The RC4 key is the digest of the 7 salt bytes followed by the key.
        updateHash(payload, 1, 7);
        updateHash(key, 0, key.length);
        byte[] hmac = finishDigest();
        initKeystream(hmac);
        byte[] decrypted = new byte[totalLen - 8];
        rc4Crypt(payload, 8, decrypted, 0, totalLen - 8);
        resetHash();
        updateHash(payload, 0, 8);
        // The check digest covers the 8 header bytes plus the decrypted body, excluding its
        // trailing 20 bytes. For a 100-byte payload, that means 72 decrypted bytes are hashed.
        updateHash(decrypted, 0, totalLen - 36 + 8);
        hmac = finishDigest();
        for (int i = 0; i < 20; i++) {
            // Any digest mismatch rejects the payload.
            if (hmac[i] != decrypted[(totalLen - 36 + 8) + i]) {
                throw new IllegalArgumentException();
            }
        }
        int decompressedSize = readInt(decrypted, 0);
        int flag = readInt(decrypted, 4);
        byte[] out = new byte[decompressedSize];
        // Only flag -1 (data stored uncompressed) is accepted. It copies totalLen - 36 bytes, so
        // decompressedSize must be at least that large.
        if (flag == -1) {
            System.arraycopy(decrypted, 8, out, 0, totalLen - 36);
        } else {
            throw new IllegalArgumentException();
        }
        return out;
    }

    private static int readInt(byte[] data, int offset) {
        return ((data[offset] & 255) << 24) | ((data[offset + 1] & 255) << 16)
               | ((data[offset + 2] & 255) << 8) | (data[offset + 3] & 255);
    }

    public static String unscramble(String text) {
        char[] buf = new char[text.length()];
        text.getChars(0, text.length(), buf, 0);
        int key = 0;
        for (int i = 0; i < buf.length; i++) {
            // Each character is decremented and then XORed with its own position.
            buf[i] = (char) ((buf[i] - 1) ^ key++);
        }
        return new String(buf);
    }
}
