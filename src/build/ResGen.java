// ResGen is the build-time generator of the game's resource banks, with flat placeholder art.
// Maven runs it in the process-classes phase:
//   java src/build/ResGen.java <srcdir> <outdir>
// It reads strings.txt, images.txt and levels.txt from <srcdir> and writes the index /0 and the
// bank files /1 to /4 to <outdir>, in the format that Resources.loadIndex and seekChunk read.
//   /1: id 0, the string table.
//   /2: ids 5-14, the sounds.
//   /3: ids 16-97, the PNG images.
//   /4: ids 99-102, the frame table, the two font metric tables and the levels.
// Placeholders:
//   - every image in images.txt (18-26, 28-33, 51-67, 91-96) is flat colour, one colour per frame;
//     the track pieces (31) get a darker path line and the cursor (24) is only an outline;
//   - the glyph sheets 16 and 17 are drawn from a stock font (DejaVu Sans) at build time, or as
//     plain boxes when the machine has no fonts;
//   - the sounds 5-14 are 0.1 s of silence as WAV.
// Unused ids are absent chunks (offset 0xFFFFF) and have zero frame-table entries.

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.*;
import java.nio.file.*;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

public class ResGen {
    /**
     * Ids 0 to 102; the index holds one entry for each.
     */
    static final int COUNT = 103;
    /**
     * Must stay sorted, as writeBanks finds bank starts with Arrays.binarySearch. Bank n starts at
     * BANK_STARTS[n - 1].
     */
    static final int[] BANK_STARTS = {0, 5, 16, 99};
    static final int STRING_COUNT = 118;
    static byte[][] chunks = new byte[COUNT][];
    // Four bytes for each image id from 16 to 97.
    static byte[] frameTable = new byte[4 * 82];

    public static void main(String[] args) throws Exception {
        // Set before any AWT class loads, so images and fonts can be drawn with no display.
        System.setProperty("java.awt.headless", "true");
        Path src = Path.of(args[0]);
        Path out = Path.of(args[1]);
        try {
            chunks[0] = strings(src.resolve("strings.txt"));
            for (int id = 5; id <= 14; id++) chunks[id] = silentWav();
            // Images run before the fonts, so an id 16 or 17 in images.txt makes font stop with
            // "bad or repeated image id".
            images(data(src.resolve("images.txt")));
            font(16, 100, 10, Font.PLAIN, 9, false);
            font(17, 101, 13, Font.BOLD, 11, true);
            // Stored only after every putImage call has filled its entry.
            chunks[99] = frameTable;
            chunks[102] = levels(data(src.resolve("levels.txt")));
            writeBanks(out);
        } catch (IllegalArgumentException e) {
            // NumberFormatException is an IllegalArgumentException too, so bad numbers in the
            // sources also end here with status 1. I/O errors propagate.
            System.err.println("ResGen: " + e.getMessage());
            System.exit(1);
        }
    }

    static void check(boolean ok, String message) {
        if (!ok) throw new IllegalArgumentException(message);
    }

    // Lines of a source file without '#' comments and blank lines.
    static List<String> data(Path file) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            // A '#' anywhere starts a comment, so image and level lines cannot contain one.
            // strings.txt has its own reader, so its texts can.
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) result.add(line);
        }
        return result;
    }

    // strings.txt: "id text" per line. Missing ids are empty strings.
    static byte[] strings(Path file) throws IOException {
        String[] table = new String[STRING_COUNT];
        Arrays.fill(table, "");
        for (String line : Files.readAllLines(file)) {
            if (line.isBlank() || line.startsWith("#")) continue;
            // Only the first space separates the id; the rest, spaces included, is the text. A
            // repeated id keeps its last text.
            String[] parts = line.split(" ", 2);
            int id = Integer.parseInt(parts[0]);
            check(id >= 0 && id < STRING_COUNT, "strings.txt: id out of range: " + line);
            table[id] = parts.length > 1 ? parts[1] : "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(STRING_COUNT);
        // writeUTF stores a two-byte length and modified UTF-8, so each string must encode to
        // under 65536 bytes.
        for (String s : table) out.writeUTF(s);
        return bytes.toByteArray();
    }

    // 0.1 s of silence: PCM, 8 kHz, 8 bits, mono.
    static byte[] silentWav() {
        // 8000 samples per second times 0.1 s.
        int n = 800;
        ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own eight bytes: 44 + n - 8.
        b.put("RIFF".getBytes()).putInt(36 + n).put("WAVE".getBytes());
        b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1);
        // Byte rate 8000 x 1 channel x 1 byte, block align 1, 8 bits per sample.
        b.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        // The sample bytes that follow are 0x80, which is silence for unsigned 8-bit PCM, not 0.
        b.put("data".getBytes()).putInt(n);
        while (b.hasRemaining()) b.put((byte) 0x80);
        return b.array();
    }

    // Stores a PNG and its frame-table entry. Sprite.loadFrameData divides the width by the frame
    // count, so the 12-bit width field holds the width of the whole strip.
    static void putImage(int id, int frames, BufferedImage image) throws IOException {
        int w = image.getWidth();
        int h = image.getHeight();
        check(id >= 16 && id <= 97 && chunks[id] == null, "bad or repeated image id " + id);
        // frames must fit one signed byte, and h must fit its 12 bits.
        check(w < 2048 && h < 4096 && frames < 128, "image " + id + " is too big");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        chunks[id] = png.toByteArray();
        // Example: 2 frames in a 56 x 28 strip give 02 03 80 1C: 56 >> 4 = 3, (56 & 15) << 4 =
        // 0x80 with 28 >> 8 = 0, then 28.
        int p = (id - 16) * 4;
        frameTable[p] = (byte) frames;
        frameTable[p + 1] = (byte) (w >> 4);
        frameTable[p + 2] = (byte) ((w & 15) << 4 | h >> 8);
        frameTable[p + 3] = (byte) h;
    }

    // images.txt: "id frames width height colour [style]", with the size of one frame.
    static void images(List<String> lines) throws IOException {
        for (String line : lines) {
            String[] f = line.split("\\s+");
            int id = Integer.parseInt(f[0]), frames = Integer.parseInt(f[1]);
            int w = Integer.parseInt(f[2]), h = Integer.parseInt(f[3]);
            long argb = Long.parseLong(f[4], 16);
            // Six hex digits are RGB and made opaque; eight are ARGB. It is parsed as a long so
            // that values above 7FFFFFFF fit.
            Color base = new Color((int) (f[4].length() == 6 ? argb | 0xFF000000L : argb), true);
            String style = f.length > 5 ? f[5] : "flat";
            BufferedImage image = new BufferedImage(w * frames, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = image.createGraphics();
            for (int i = 0; i < frames; i++) {
                Color c = frameColour(base, i, frames);
                // A half-brightness border with the same alpha.
                Color dark = new Color(c.getRed() / 2, c.getGreen() / 2, c.getBlue() / 2, c.getAlpha());
                int x = i * w;
                if (style.equals("outline")) {
                    g.setColor(c);
                    // Two one-pixel rectangles give a two-pixel frame with a transparent middle.
                    g.drawRect(x, 0, w - 1, h - 1);
                    g.drawRect(x + 1, 1, w - 3, h - 3);
                    continue;
                }
                g.setColor(dark);
                g.fillRect(x, 0, w, h);
                g.setColor(c);
                g.fillRect(x + 1, 1, w - 2, h - 2);
                // Frame i is drawn as track type i + 1, so the frames follow the Cell type order 1
                // to 6.
                if (style.equals("track")) trackPath(g, dark, x, w, h, i + 1);
            }
            g.dispose();
            putImage(id, frames, image);
        }
    }

    // Frame i turns the hue of the base colour by i / frames of the circle. Greys have no hue,
    // so they get darker instead.
    static Color frameColour(Color base, int i, int frames) {
        float[] hsb = Color.RGBtoHSB(base.getRed(), base.getGreen(), base.getBlue(), null);
        // For greys with 4 frames, the brightness scales by 1, 0.875, 0.75 and 0.625.
        if (hsb[1] < 0.1f) hsb[2] *= 1 - 0.5f * i / frames;
        // Hues past 1 wrap, as HSBtoRGB uses only the fractional part.
        int rgb = Color.HSBtoRGB(hsb[0] + (float) i / frames, hsb[1], hsb[2]);
        // HSBtoRGB returns an opaque colour, so the base alpha is put back.
        return new Color(rgb & 0xFFFFFF | base.getAlpha() << 24, true);
    }

    // A line from the centre to each side that the track type opens to (see OPEN).
    static void trackPath(Graphics2D g, Color colour, int x, int w, int h, int type) {
        int cx = x + w / 2;
        int cy = h / 2;
        g.setColor(colour);
        g.setStroke(new BasicStroke(6));
        if ((OPEN[type] & 1) != 0) g.drawLine(cx, 0, cx, cy);
        if ((OPEN[type] & 2) != 0) g.drawLine(cx, cy, cx, h);
        if ((OPEN[type] & 4) != 0) g.drawLine(x, cy, cx, cy);
        if ((OPEN[type] & 8) != 0) g.drawLine(cx, cy, x + w - 1, cy);
    }

    // Font flags 0x0F: 1 a block for lowercase letters, 2 a second block (used for uppercase),
    // 4 digits, 8 a glyph map. So the glyphs are a-z, A-Z, 0-9, then the mapped characters.
    static final String LETTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    static final String MAPPED = " .,:;!?-+/*#'\"()%&=_<>@";
    static final int PER_ROW = 16;

    // A glyph sheet, PER_ROW glyphs in each row of lineHeight pixels, and its metrics as
    // Draw.selectFont reads them. Small sizes read better without antialiasing.
    static void font(int sheetId, int metricsId, int lineHeight, int style, int size, boolean smooth)
            throws IOException {
        String glyphs = LETTERS + MAPPED;
        int n = glyphs.length();
        // 62 letters and digits plus 23 mapped characters make 85 glyphs in 6 rows, the last row
        // holding 5.
        int rows = (n + PER_ROW - 1) / PER_ROW;
        int[] advance = new int[n];
        int[] gx = new int[n];
        Font font = new Font("DejaVu Sans", style, size);
        FontMetrics fm = null;
        try {
            BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            fm = textGraphics(probe, smooth).getFontMetrics(font);
        } catch (Throwable noFonts) {
            // Any failure, errors included, falls back to boxes, so the build still finishes on a
            // machine without fonts.
            System.err.println("ResGen: no fonts (" + noFonts + "), drawing boxes for glyphs");
        }
        int sheetWidth = 0;
        for (int i = 0; i < n; i++) {
            // Fallback advance: size 9 gives 6, size 11 gives 7.
            advance[i] = fm != null ? fm.charWidth(glyphs.charAt(i)) : size / 2 + 2;
            // x restarts at 0 on each row.
            gx[i] = i % PER_ROW == 0 ? 0 : gx[i - 1] + advance[i - 1];
            sheetWidth = Math.max(sheetWidth, gx[i] + advance[i]);
        }
        // x and advance are written as single bytes, so no glyph may end past 256.
        check(sheetWidth <= 256, "glyph sheet " + sheetId + " is wider than 256 pixels");
        BufferedImage sheet = new BufferedImage(sheetWidth, rows * lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = textGraphics(sheet, smooth);
        g.setColor(Color.WHITE);
        g.setFont(font);
        // Example: a line height of 10 puts the baseline at 8, and 13 puts it at 10.
        int baseline = lineHeight - (lineHeight + 2) / 5;
        for (int i = 0; i < n; i++) {
            int top = i / PER_ROW * lineHeight;
            // The clip keeps a glyph wider than its advance out of its neighbour.
            g.setClip(gx[i], top, advance[i], lineHeight);
            if (fm != null) {
                g.drawString(glyphs.substring(i, i + 1), gx[i], top + baseline);
            } else if (glyphs.charAt(i) != ' ') {
                // The space stays blank.
                g.drawRect(gx[i], top + 1, advance[i] - 2, lineHeight - 3);
            }
        }
        g.dispose();
        putImage(sheetId, 1, sheet);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Six header bytes as Draw.selectFont reads them: the line height third, flags 0x0F fifth,
        // then the row count.
        out.write(new byte[] {0, 0, (byte) lineHeight, 0, 0x0F, (byte) rows});
        // Glyphs per row: 16, except 5 in the last.
        for (int r = 0; r < rows; r++) out.writeByte(Math.min(PER_ROW, n - r * PER_ROW));
        // Two bytes (x, advance) per letter or digit; the glyph map adds the character first.
        for (int i = 0; i < n; i++) {
            // The mapped character as one big-endian UTF-16 unit.
            if (i >= LETTERS.length()) out.writeChar(glyphs.charAt(i));
            out.writeByte(gx[i]);
            out.writeByte(advance[i]);
        }
        // Ends the glyph list.
        out.writeShort(0xFFFF);
        chunks[metricsId] = bytes.toByteArray();
    }

    // The same hints for measuring and drawing, so the advances match the glyphs.
    static Graphics2D textGraphics(BufferedImage image, boolean smooth) {
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, smooth
                ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        return g;
    }

    // levels.txt: boards ("board NAME" and six rows) and slots ("slot N board=NAME ...").
    // Cell symbols, by type number: . 0, | 1, - 2, F 3, 7 4, L 5, J 6, starts v 7, > 8, < 9,
    // ends N 11, S 12, E 13, W 14.
    static final String SYMBOLS = ".|-F7LJv><?NSEW";

    static byte[] levels(List<String> lines) {
        Map<String, byte[]> boards = new HashMap<>();
        Map<String, Integer> laneCounts = new HashMap<>();
        // 31 slots of 52 bytes: count, 5 open, 3 masks, bonus, 6 specials, then the 36 cells.
        byte[] out = new byte[31 * 52];
        // Indexed by slot number, so entry 0 stays unused.
        boolean[] seen = new boolean[32];
        for (int i = 0; i < lines.size(); i++) {
            String[] f = lines.get(i).split("\\s+");
            if (f[0].equals("board")) {
                byte[] cells = new byte[36];
                for (int r = 0; r < 6; r++) {
                    // The next six lines are taken as rows, whatever they contain.
                    String[] row = lines.get(++i).split("\\s+");
                    check(row.length == 6, "board " + f[1] + ": row " + r + " needs six cells");
                    for (int c = 0; c < 6; c++) {
                        int type = SYMBOLS.indexOf(row[c]);
                        // The length check rejects multi-character tokens that indexOf would find
                        // inside SYMBOLS. Type 10 ('?') is not allowed on a board.
                        check(row[c].length() == 1 && type >= 0 && type != 10,
                                "board " + f[1] + ": unknown cell '" + row[c] + "'");
                        cells[r * 6 + c] = (byte) type;
                    }
                }
                // A repeated board name replaces the earlier board for the slots after it.
                boards.put(f[1], cells);
                // Walked here so lane errors name the board and the lane count sizes the masks
                // list.
                laneCounts.put(f[1], walkLanes(f[1], cells));
                continue;
            }
            // A board must come before the slots that use it.
            check(f[0].equals("slot"), "levels.txt: unexpected line: " + lines.get(i));
            int slot = Integer.parseInt(f[1]);
            check(slot >= 1 && slot <= 31 && !seen[slot], "levels.txt: bad or repeated slot " + slot);
            seen[slot] = true;
            Map<String, String> v = new HashMap<>();
            // A repeated key keeps its last value.
            for (int k = 2; k < f.length; k++) v.put(f[k].split("=")[0], f[k].split("=")[1]);
            String name = v.get("board");
            check(boards.containsKey(name), "slot " + slot + ": no board " + name);
            int lanes = laneCounts.get(name);
            int[] open = numbers(v.get("open"), 10, 5, "slot " + slot + " open");
            int[] masks = numbers(v.get("masks"), 16, lanes, "slot " + slot + " masks");
            int[] specials = numbers(v.get("specials"), 10, 6, "slot " + slot + " specials");
            int count = numbers(v.get("count"), 10, 1, "slot " + slot + " count")[0];
            int bonus = numbers(v.get("bonus"), 10, 1, "slot " + slot + " bonus")[0];
            // && binds first: 0, or a single bit no higher than 16.
            check(bonus == 0 || Integer.bitCount(bonus) == 1 && bonus <= 16,
                    "slot " + slot + ": bonus must be 0, 1, 2, 4, 8 or 16");
            // Every part slot belongs to exactly one lane, and each lane gets the same number.
            int all = 0;
            for (int m : masks) {
                // Example with two lanes: masks 7,38 give three part slots each and 3f together.
                check((all & m) == 0 && Integer.bitCount(m) == 6 / lanes,
                        "slot " + slot + ": lane masks must split the six part slots evenly");
                all |= m;
            }
            check(all == 0x3F, "slot " + slot + ": lane masks must cover 3f");
            int p = (slot - 1) * 52;
            out[p++] = (byte) count;
            for (int o : open) out[p++] = (byte) o;
            // Always three mask bytes; lanes that do not exist get 0.
            for (int k = 0; k < 3; k++) out[p++] = (byte) (k < lanes ? masks[k] : 0);
            out[p++] = (byte) bonus;
            for (int s : specials) out[p++] = (byte) s;
            System.arraycopy(boards.get(name), 0, out, p, 36);
        }
        // Every slot from 1 to 31 must be given.
        for (int slot = 1; slot <= 31; slot++) check(seen[slot], "levels.txt: slot " + slot + " is missing");
        return out;
    }

    static int[] numbers(String list, int radix, int size, String what) {
        check(list != null, what + " is missing");
        String[] parts = list.split(",");
        check(parts.length == size, what + " needs " + size + " values");
        int[] result = new int[size];
        for (int i = 0; i < size; i++) {
            result[i] = Integer.parseInt(parts[i], radix);
            // Each value is stored as one byte.
            check(result[i] >= 0 && result[i] < 256, what + " values must be 0-255");
        }
        return result;
    }

    // Which sides each type 0-14 opens to: 1 top, 2 bottom, 4 left, 8 right (tracks 1-6 only).
    // Track type 1 top-bottom, 2 left-right, 3 bottom-right, 4 left-bottom, 5 top-right, 6 left-top.
    static final int[] OPEN = {0, 1 | 2, 4 | 8, 2 | 8, 4 | 2, 1 | 8, 4 | 1, 0, 0, 0, 0, 0, 0, 0, 0};
    // The side a lane comes in through when it moves down (0), up (1), left (2) or right (3).
    static final int[] ENTRY = {1, 2, 8, 4};

    // GameScreen.nextDirection.
    static int nextDirection(int dir, int type) {
        // Only corners turn. For example, type 3 sends a lane moving up to the right and a lane
        // moving left downward.
        switch (type) {
            case 3: return dir != 1 ? 0 : 3;
            case 4: return dir != 3 ? 2 : 0;
            case 5: return dir != 0 ? 1 : 3;
            case 6: return dir != 0 ? 1 : 2;
            default: return dir;
        }
    }

    // The neighbour in a direction, or -1 off the board.
    static int step(int cell, int dir) {
        // Row 0 is the top, so moving down adds a row.
        int r = cell / 6 + (dir == 0 ? 1 : dir == 1 ? -1 : 0);
        int c = cell % 6 + (dir == 3 ? 1 : dir == 2 ? -1 : 0);
        return r < 0 || r > 5 || c < 0 || c > 5 ? -1 : r * 6 + c;
    }

    // Walks every lane as GameScreen.buildLevel does and returns the lane count.
    static int walkLanes(String name, byte[] cells) {
        // The end piece (11-14) that claims each cell, as the cell's isEnd.
        int[] claimedBy = new int[36];
        Arrays.fill(claimedBy, -1);
        int ends = 0;
        for (int i = 0; i < 36; i++) {
            if (cells[i] >= 11) {
                // End 11 claims the cell below it, 12 the cell above, 13 the left and 14 the
                // right.
                int target = step(i, new int[] {0, 1, 2, 3}[cells[i] - 11]);
                // A track cell can be claimed by one end only.
                check(target >= 0 && cells[target] >= 1 && cells[target] <= 6 && claimedBy[target] < 0,
                        "board " + name + ": the end at " + at(i) + " must face a free track cell");
                claimedBy[target] = i;
                ends++;
            }
        }
        boolean[] used = new boolean[36];
        int lanes = 0;
        for (int start = 0; start < 36; start++) {
            int type = cells[start];
            if (type < 7 || type > 9) continue;
            lanes++;
            String lane = "board " + name + ": lane " + lanes + " from " + at(start);
            // Start 7 heads down, 8 right and 9 left.
            int dir = new int[] {0, 3, 2}[type - 7];
            // A type 9 start is itself the first cell, walked as a left-right track; 7 and 8 start
            // on the neighbour.
            int cell = type == 9 ? start : step(start, dir);
            while (true) {
                check(cell >= 0, lane + " runs off the board");
                int t = type == 9 && cell == start ? 2 : cells[cell];
                // Types with no OPEN bits (empty, starts, ends) stop a lane here.
                check((OPEN[t] & ENTRY[dir]) != 0, lane + " cannot enter " + at(cell));
                // Lanes may not share or revisit a cell.
                check(!used[cell], lane + " meets another lane at " + at(cell));
                used[cell] = true;
                dir = nextDirection(dir, t);
                int next = step(cell, dir);
                if (claimedBy[cell] >= 0) {
                    // A lane ends at its claimed cell and must leave it towards the end piece.
                    check(next == claimedBy[cell], lane + " leaves its end cell " + at(cell) + " wrongly");
                    break;
                }
                cell = next;
            }
        }
        check(lanes >= 1 && lanes <= 3, "board " + name + ": needs one to three lane starts");
        check(ends == lanes, "board " + name + ": needs one end for each lane");
        return lanes;
    }

    static String at(int cell) {
        return "row " + cell / 6 + " col " + cell % 6;
    }

    // Writes /0 and the banks. A bank starts at each id in BANK_STARTS, with offset 0.
    static void writeBanks(Path dir) throws IOException {
        Files.createDirectories(dir);
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream ix = new DataOutputStream(index);
        ix.writeShort(COUNT);
        ByteArrayOutputStream bank = null;
        int bankNumber = 0;
        for (int id = 0; id < COUNT; id++) {
            // Each bank start closes the previous bank file and opens bank 1, 2, 3 or 4.
            if (Arrays.binarySearch(BANK_STARTS, id) >= 0) {
                // Id 0 must have data, so a bank is open before the first entry is written.
                check(chunks[id] != null && chunks[id].length > 0, "bank start " + id + " has no data");
                if (bank != null) Files.write(dir.resolve(Integer.toString(bankNumber)), bank.toByteArray());
                bank = new ByteArrayOutputStream();
                bankNumber++;
            }
            byte[] d = chunks[id];
            if (d == null) {
                // Absent chunk: offset 0xFFFFF, length 0.
                ix.writeInt(0xFFFFF << 12);
                ix.writeByte(0);
                continue;
            }
            // Keeps real offsets below the absent marker and lengths within 20 bits.
            check(bank.size() < 0xFFFFF && d.length < 1 << 20, "chunk " + id + " does not fit in 20 bits");
            // Five bytes: a 20-bit offset and a 20-bit length. Example: offset 0x1234 and length
            // 0x2345 give the int 0x01234023 and the byte 0x45.
            ix.writeInt(bank.size() << 12 | d.length >> 8);
            ix.writeByte(d.length);
            bank.write(d);
        }
        // The last open bank.
        Files.write(dir.resolve(Integer.toString(bankNumber)), bank.toByteArray());
        Files.write(dir.resolve("0"), index.toByteArray());
    }
}
