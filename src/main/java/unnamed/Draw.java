package unnamed;

import AlbeVio.AlbeVio;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Static drawing and resource utilities shared by all screens.
 *
 * <p>{@code Draw} keeps the clipping state for the 176x208 viewport, renders text with either
 * bitmap fonts or MIDP system fonts, wraps and measures text, and lazily loads frame images into
 * a cache that frees the least recently used image when the estimated memory runs out.</p>
 *
 * <p>Every method starts by comparing {@code _DD18} or {@code _DD19} with an entry of
 * {@code SplashScreen.lookupTable}; on a mismatch it returns at once with a default result.</p>
 */

public final class Draw implements FrameGroups {

    /** Clip state saved by {@link #drawStringAligned} while it draws bitmap glyphs. */
    public static int[] savedClip = new int[6];

    /** Signed viewport rectangle as `{ x, y, w, h, originX, originY }`, where origin maps viewport → scene space. */
    public static int[] clipRect = new int[6];
    public static int[] tempClip = new int[6];

    public static boolean initialized;

    /** Last font id passed to {@link #selectFont}, or {@code -1} to force a refresh. */
    public static int currentFontIndex = -1;

    /** `true` for bitmap fonts, `false` when {@link #systemFont} is in use. */
    public static boolean bitmapFont;

    /** MIDP font used by the non-bitmap path. */
    public static Font systemFont;

    /** Text colour applied before each system-font string draw. */
    public static int fontColor;

    /** Extra horizontal pixels inserted between glyphs on the bitmap path. */
    public static int letterSpacing;

    /** Advance width used when a bitmap font has no mapping for a space character. */
    public static int spaceWidth = 3;

    /**
     * Font slots. A bitmap font is `{ frameId, glyphBytes, 0 }`; a system font is
     * `{ font, color, non-zero marker }`.
     */
    public static Object[][] fontTable;

    /** Glyph metric table for the active bitmap font; its header is read by {@link #selectFont}. */
    public static byte[] fontData;

    /** Spritesheet containing every glyph for the active bitmap font. */
    public static Image fontImage;

    /** Resource frame id backing the active bitmap font. */
    public static int fontFrameId;

    public static boolean mapLowercase;
    public static boolean lowercase;
    public static boolean uppercase;
    public static boolean mapUppercase;
    public static boolean digits;
    public static boolean hasGlyphMap;

    /** Precomputed offsets into {@link #fontData}'s metric table for lowercase, digits and extended glyphs. */
    public static int lowercaseOffset;
    public static int digitOffset;
    public static int glyphOffset;

    /** Scratch buffer used on the system-font path to batch adjacent glyphs into one
     * {@code drawChars} call. Flushed at a newline, when full, or at end of string. */
    public static char[] charBuffer = new char[64];
    public static int charBufferCount;

    /** Chunked 16-bit value tables read by {@link #readCharAt}. */
    public static byte[][] glyphChunks;

    /** Frame size table: four bytes per frame, width and height packed into bytes 1 to 3. */
    public static byte[] frameTable;

    /** Cache of decoded frame images indexed by frame id minus 15. */
    public static Image[] frameCache;

    /** Last-use timestamp parallel to {@link #frameCache}, used by the eviction policy. */
    public static long[] frameLastUsed;

    /** Approximate decoded-image memory currently held by {@link #frameCache}. */
    public static int frameMemory;

    /** Shared project RNG. */
    public static Random rand = new Random(System.currentTimeMillis());

    /** Integer division that rounds toward negative infinity. */
    public static int floorDiv(int value, int divisor) {
        if(_DD18 != SplashScreen.lookupTable[18]) return 0;
        int quotient = value / divisor;
        // Adjusts only when the signs differ and the division is inexact; -7/2 gives -3 from Java,
        // corrected to -4.
        if(value * divisor < 0 && value - quotient * divisor != 0) {
            quotient--;
        }
        return quotient;
    }

    /** Ensures a modulo result is always in {@code [0, n)} instead of inheriting Java's signed remainder. */
    public static int modPositive(int value, int n) {
        if(_DD19 != SplashScreen.lookupTable[19]) return 0;
        // Java's % keeps the dividend's sign, so -1 % 5 is -1; adding n turns it into 4.
        int result = value % n;
        if(result < 0) {
            result += n;
        }
        return result;
    }

    /**
     * Throws an {@link Error} with the given message.
     *
     * <p>Called from the bitmap-font loader when it detects inconsistent font metadata (e.g. both
     * {@code LOWERCASE} and {@code MAP_LOWERCASE} set at once).</p>
     *
     * @param message short description of the invariant that was violated.
     */
    private static void fail(String message) {
        if(_DD19 != SplashScreen.lookupTable[19]) return;
        throw new Error(message);
    }

    /**
     * Makes the given scene the root scene, which AlbeVio switches to at the next update.
     *
     * @param scene scene to install.
     */
    public static void setScene(Scene scene) {
        if(_DD18 != SplashScreen.lookupTable[18]) return;
        AlbeVio.rootScene = scene;
    }

    /**
     * Maps a power of two from 16 to 8192 to its exponent minus four.
     *
     * @param size size to map.
     * @return the slot index for that size, or {@code -1} if the size is unsupported.
     */
    public static int sizeToIndex(int size) {
        if(_DD18 != SplashScreen.lookupTable[18]) return 0;
        int result;
        switch(size) {
        case 16:
            result = 0;
            break;

        case 32:
            result = 1;
            break;

        case 64:
            result = 2;
            break;

        case 128:
            result = 3;
            break;

        case 256: 
            result = 4;
            break;

        case 512: 
            result = 5;
            break;

        case 1024: 
            result = 6;
            break;

        case 2048: 
            result = 7;
            break;

        case 4096: 
            result = 8;
            break;

        case 8192: 
            result = 9;
            break;

        default:
            result = -1;
            break;
        }
        return result;
    }

    /** Copies one clipping snapshot into another without allocating. */
    public static void copyClip(int[] dst, int[] src) {
        if(_DD18 != SplashScreen.lookupTable[18]) return;
        dst[0] = src[0];
        dst[1] = src[1];
        dst[2] = src[2];
        dst[3] = src[3];
        dst[4] = src[4];
        dst[5] = src[5];
    }

    /**
     * Resets the target graphics clip to the full viewport in scene-local coordinates, and re-zeroes
     * the viewport's scene-space origin.
     *
     * @param g target graphics object.
     * @param clip clip state to rewrite in place.
     */
    public static void resetClip(Graphics g, int[] clip) {
        if(_DD18 != SplashScreen.lookupTable[18]) return;
        int tX = -g.getTranslateX();
        int tY = -g.getTranslateY();
        clip[0] = 0;
        clip[1] = 0;
        clip[2] = 176;
        clip[3] = 208;
        clip[4] = 0;
        clip[5] = 0;
        // Translating by the negated current offset brings the translation back to (0, 0).
        g.translate(tX, tY);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Moves the translation to the origin stored in another snapshot and applies that snapshot's
     * clip rectangle.
     *
     * @param g target graphics object.
     * @param clip clip state to update.
     * @param source clip snapshot to apply.
     */
    public static void applyClipState(Graphics g, int[] clip, int[] source) {
        if(_DD19 != SplashScreen.lookupTable[19]) return;
        int dX = source[4] - g.getTranslateX();
        int dY = source[5] - g.getTranslateY();
        // Moving the translation by d shifts the clip's local coordinates by -d, so the visible
        // area stays the same on screen.
        clip[0] -= dX;
        clip[1] -= dY;
        clip[4] += dX;
        clip[5] += dY;
        g.translate(dX, dY);
        intersectClip(g, clip, source[0], source[1], source[2], source[3]);
    }

    /** Restores one saved clip snapshot onto the target graphics object. @param clip snapshot to restore. */
    public static void restoreClipState(Graphics g, int[] clip) {
        if(_DD18 != SplashScreen.lookupTable[18]) return;
        g.translate(clip[4] - g.getTranslateX(), clip[5] - g.getTranslateY());
        g.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    /**
     * Sets the clip to an arbitrary rectangle, clamping it to the viewport bounds around the
     * scene-origin translation.
     *
     * @param g target graphics object.
     * @param clip clip state to update.
     * @param x rectangle origin x.
     * @param y rectangle origin y.
     * @param width rectangle width.
     * @param height rectangle height.
     */
    public static void intersectClip(Graphics g, int[] clip, int x, int y, int width, int height) {
        if(_DD18 != SplashScreen.lookupTable[18]) return;
        int originX = -clip[4];
        int originY = -clip[5];
        int maxX = originX + 176;
        int maxY = originY + 208;
        // The rectangle is clamped to the 176x208 viewport, whose scene-space top-left is the
        // negated origin.
        int nX = x > originX ? x : originX;
        int nY = y > originY ? y : originY;
        int nW = Math.min(x + width, maxX) - nX;
        int nH = Math.min(y + height, maxY) - nY;
        // An empty intersection becomes a zero-size clip at the viewport corner rather than a
        // negative size.
        if(nW <= 0 || nH <= 0) {
            nX = originX;
            nY = originY;
            nW = 0;
            nH = 0;
        }
        clip[0] = nX;
        clip[1] = nY;
        clip[2] = nW;
        clip[3] = nH;
        g.setClip(nX, nY, nW, nH);
    }

    /**
     * Intersects the current clip rectangle stored in {@code clip} with an arbitrary rectangle.
     *
     * @param g target graphics object.
     * @param clip clip state to update.
     * @param x rectangle origin x.
     * @param y rectangle origin y.
     * @param width rectangle width.
     * @param height rectangle height.
     */
    public static void clipToRect(Graphics g, int[] clip, int x, int y, int width, int height) {
        if(_DD19 != SplashScreen.lookupTable[19]) return;
        int nX = x > clip[0] ? x : clip[0];
        int nY = y > clip[1] ? y : clip[1];
        intersectClip(g, clip, nX, nY, Math.min(x + width, clip[0] + clip[2]) - nX, Math.min(y + height, clip[1] + clip[3]) - nY);
    }

    /**
     * Adjusts the viewport's scene-to-screen origin by the supplied delta, then applies the translation.
     *
     * @param g target graphics object.
     * @param clip clip state to update.
     * @param dX x translation delta.
     * @param dY y translation delta.
     */
    public static void translateClip(Graphics g, int[] clip, int dX, int dY) {
        if(_DD18 != SplashScreen.lookupTable[18]) return;
        clip[0] -= dX;
        clip[1] -= dY;
        clip[4] += dX;
        clip[5] += dY;
        g.translate(dX, dY);
    }

    /** Grows {@link #fontTable} so it can hold at least {@code dest + 1} entries. */
    private static void ensureFontCapacity(int dest) {
        if(_DD19 != SplashScreen.lookupTable[19]) return;
        // The capacity is dest + 1, so any slot index up to dest can be written straight after
        // this call.
        if(fontTable == null || fontTable.length <= dest) {
            Object src[][] = fontTable;
            fontTable = new Object[dest + 1][];
            if(src != null) {
                System.arraycopy(src, 0, fontTable, 0, src.length);
            }
        }
    }

    /**
     * Registers a bitmap font in an empty slot and loads its glyph data; an occupied slot is left
     * unchanged.
     *
     * @param imageId frame id of the image that holds the glyphs.
     * @param metricsId resource id of the glyph metric data.
     * @param slot destination slot in {@link #fontTable}.
     */
    public static void registerFont(int imageId, int metricsId, int slot) {
        if(_DD19 != SplashScreen.lookupTable[19]) return;
        ensureFontCapacity(slot);
        if(fontTable[slot] == null) {
            Object[] entry;
            fontTable[slot] = entry = new Object[3];
            entry[0] = new Integer(imageId);
            try {
                // A load failure leaves the metric data null, and selectFont will later fail on
                // that slot.
                entry[1] = Resources.readChunk(metricsId);
            }
            catch(Exception exception) {
            }
            entry[2] = new Integer(0);
        }
    }

    /**
     * Activates one font slot and, for bitmap fonts, rebinds glyph metadata plus the backing image.
     *
     * @param index font slot in {@link #fontTable}.
     */
    public static void selectFont(int index) {
        if(_DD18 != SplashScreen.lookupTable[18]) return;
        // Repeated selection of the same slot is skipped; set currentFontIndex to -1 to force a
        // reload after changing a slot. Restoring -1 (no font selected before) keeps the current.
        if(currentFontIndex == index || index < 0) return;
        Object entry[];
        // A zero marker in the third element means a bitmap font; anything else is read as a
        // system font.
        if(((Integer)(entry = fontTable[currentFontIndex = index])[2]).intValue() == 0) {
            byte tableFlags;
            {
              bitmapFont = true;
              fontData = (byte[])entry[1];
              fontFrameId = ((Integer)entry[0]).intValue();
              fontImage = loadFrame(fontFrameId);
              letterSpacing = fontData[3];
              // Flag bits of header byte 4: 1 map lowercase, 2 lowercase, 4 digits, 8 glyph map,
              // 0x10 map uppercase, 0x20 uppercase.
              mapLowercase = ((tableFlags = fontData[4]) & 1) != 0;
              lowercase = (tableFlags & 2) != 0;
              uppercase = (tableFlags & 0x20) != 0;
              mapUppercase = (tableFlags & 0x10) != 0;
              digits = (tableFlags & 4) != 0;
              hasGlyphMap = (tableFlags & 8) != 0;
              // Each letter block has 26 glyphs of two bytes, hence 52; digits are 10 glyphs,
              // hence 20.
              lowercaseOffset = mapLowercase ? 52 : 0;
              digitOffset = (lowercase ? 52 : 0) + lowercaseOffset;
              glyphOffset = (digits ? 20 : 0) + digitOffset;
              // Folding in -130 lets charWidth index directly by character code: 'A' is 65,
              // 65*2-130 = 0.
              lowercaseOffset += -130;
              // Subtracting 96 ('0' is 48, times 2) makes '0' land on the first digit entry after
              // the letter blocks.
              digitOffset += -96;
            }
            // These checks run after the font state is already switched, so a failing font is left
            // half selected when the Error is thrown.
            if(uppercase && mapUppercase) fail("A font can't have both UPPERCASE and MAP_UPPERCASE flags set.");
            if(lowercase && uppercase) fail("A font can't have both LOWERCASE and MAP_LOWERCASE flags set.");
            if(mapLowercase && mapUppercase) fail("A font can't have both MAP_UPPERCASE and MAP_LOWERCASE flags set.");
        } else {
            bitmapFont = false;
            systemFont = (Font)entry[0];
            fontColor = ((Integer)entry[1]).intValue();
            fontData = null;
            fontImage = null;
            letterSpacing = 0;
            fontFrameId = -1;
            mapLowercase = lowercase = digits = hasGlyphMap = false;
            glyphOffset = digitOffset = lowercaseOffset = 0;
        }
    }

    /** @return line height of the font in slot {@code index}. */
    public static int heightOf(int index) {
        if(_DD18 != SplashScreen.lookupTable[18]) return 0;
        Object slot[];
        return ((Integer)(slot = fontTable[index])[2]).intValue() != 0 ? ((Font)slot[0]).getHeight() : ((byte[])slot[1])[2];
    }

    /** @return line height of the active font. */
    public static int getLineHeight() {
        if(_DD18 != SplashScreen.lookupTable[18]) return 0;
        return bitmapFont ? fontData[2] : systemFont.getHeight();
    }

    /**
     * @return advance width for one character in the active font.
     *
     * <p>On the bitmap path the character is looked up as a mapped letter, a digit or an entry
     * of the explicit glyph map; unmapped line breaks and {@code '\037'} have zero width, other
     * unmapped characters get {@link #spaceWidth}.</p>
     *
     * @param value character to measure.
     */
    private static int charWidth(char value) {
        if(_DD18 != SplashScreen.lookupTable[18]) return 0;
        if(!bitmapFont) return systemFont.charWidth(value);
        if(value == 0) return 0;
        int metricIndex = -1;
        int tableSkip = 0;
        // Metrics start after a six-byte header plus one row-count byte per image row, whose count
        // is header byte 5.
        tableSkip += fontData[5];
        tableSkip += 6;
        if((mapUppercase || mapLowercase) && value >= 97 && value < 123) {
            // Mapped fonts draw lowercase letters with the first letter block: 'a' (97) gives
            // 97*2-194 = 0.
            metricIndex = value * 2 + -194;
        } else
        if((uppercase || lowercase) && value >= 65 && value < 91) {
            if(uppercase) {
                metricIndex = value * 2 + -130;
            } else {
                metricIndex = value * 2 + lowercaseOffset;
            }
        } else
        if(digits && value >= 48 && value < 58) {
            metricIndex = value * 2 + digitOffset;
        } else
        {
            int glyphIndex = findGlyph(value, tableSkip + glyphOffset);
            if(hasGlyphMap && glyphIndex != -1) {
                metricIndex = glyphOffset + glyphIndex + 2;
            }
        }
        if(metricIndex != -1) {
            // Each metric entry is two bytes: the x offset in the image, then the advance width.
            return fontData[tableSkip + metricIndex + 1];
        }
        // Both branches give spaceWidth for a space; only line breaks and '\037' have zero width.
        return value == ' ' ? spaceWidth : value == '\r' || value == '\n' || value == '\037' ? 0 : spaceWidth;
    }

    /**
     * Returns the length of a string, or the index of its first newline when requested.
     *
     * @param text text to inspect.
     * @param trim when {@code true}, stop at the first newline and return the pre-newline length.
     */
    private static int lineLength(String text, boolean trim) {
        if(_DD19 != SplashScreen.lookupTable[19]) return 0;
        int newlineIndex = text.indexOf('\n');
        if(trim && newlineIndex != -1) {
            return newlineIndex;
        } else {
            return text.length();
        }
    }

    /**
     * Temporarily selects another font slot, measures one string, and then restores the previously
     * active font, so callers don't have to manage the font state themselves.
     *
     * @param text text to measure.
     * @param font temporary font slot to measure with.
     * @param trim when {@code true}, stop at the first newline before measuring.
     */
    public static int stringWidthWithFont(String text, int font, boolean trim) {
        if(_DD18 != SplashScreen.lookupTable[18]) return 0;
        int previousFont = currentFontIndex;
        selectFont(font);
        int result = stringWidth(text, trim);
        selectFont(previousFont);
        return result;
    }

    /**
     * Measures a string with the active font.
     *
     * @param text text to measure.
     * @param trim when {@code true}, stop at the first newline before measuring.
     */
    public static int stringWidth(String text, boolean trim) {
        if(_DD18 != SplashScreen.lookupTable[18]) return 0;
        if(bitmapFont) {
            int trimmedLen = 0;
            for(int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                if(trim && (ch == '\n' || ch == '\r')) break;
                int chWidth = charWidth(ch);
                trimmedLen += chWidth;
                if(chWidth > 0) {
                    trimmedLen += letterSpacing;
                }
            }
            // Spacing is added after every visible glyph, so the last one is removed; zero-width
            // characters add no spacing.
            return trimmedLen - (trimmedLen > 0 ? letterSpacing : 0);
        } else {
            // The system path trims only at '\n'; a '\r' is still measured, unlike the bitmap
            // path.
            int trimmedLen = lineLength(text, trim);
            int charWidth = 0;
            for(int i = 0; i < trimmedLen; i++) {
                charWidth += charWidth(text.charAt(i));
            }
            return charWidth;
        }
    }

    /** Measures the dimensions of the given text. @param text text to measure. @param result destination array that receives [w, h]. */
    public static void measureText(String text, int[] result) {
        if(_DD19 != SplashScreen.lookupTable[19]) return;
        result[0] = result[1] = 0;
        int wg = 0;
        int letterS = bitmapFont ? letterSpacing : 0;
        for(int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if(ch == '\n' || ch == '\r') {
                if(wg > 0) {
                    // Width is recorded only for non-empty lines, but every line break still adds
                    // a line height, including blank lines.
                    result[0] = Math.max(result[0], wg - letterS);
                    wg = 0;
                }
                result[1] += getLineHeight();
                continue;
            }
            wg += charWidth(ch) + letterS;
        }
        if(wg > 0) {
            result[0] = Math.max(result[0], wg - letterS);
            result[1] += getLineHeight();
        }
    }

    /** Draws a string without centering. @see #drawStringAligned */
    public static int drawString(Graphics g, String text, int x, int y, int anchor) {
        if(_DD18 != SplashScreen.lookupTable[18]) return 0;
        return drawStringAligned(g, text, x, y, anchor, 0, 0);
    }

    /**
     * Draws text through either the bitmap-font renderer or the system-font fallback, with
     * optional horizontal centering of each line.
     *
     * <p>Lines are broken only at {@code '\n'} and {@code '\r'}; drawing stops once a line
     * starts below the current clip rectangle.</p>
     *
     * @return total number of lines drawn.
     *
     * @param g graphics context to draw with.
     * @param text text to draw.
     * @param x left edge of the text block, or of the centering box when {@code alignment & 0x10} is set.
     * @param y top edge of the text block.
     * @param anchor not used by the renderer.
     * @param alignment draw flags; {@code 0x10} centers every line horizontally.
     * @param boxWidth width of the box that the lines are centered in.
     */
    public static int drawStringAligned(Graphics g, String text, int x, int y, int anchor, int alignment, int boxWidth) {
        if(_DD19 != SplashScreen.lookupTable[19]) return 0;
        if((alignment & 0x10) != 0) {
            // With centering, x becomes the middle of the box, then each line moves left by half
            // its width.
            x += boxWidth >> 1;
        }
        int[] clip;
        int uY = (clip = clipRect)[1];
        int clipH = clip[3];
        int lY = uY + clipH;
        int oX = x;
        if((alignment & 0x10) != 0) {
            // Centering measures only up to the first line break; later lines are recentred when
            // their break is reached.
            x -= stringWidth(text, true) >> 1;
        }
        int lines = 1;
        if(bitmapFont) {
            // The clip is saved because each glyph narrows clipRect to its own cell and it must be
            // restored afterwards.
            copyClip(savedClip, clip);
            int uX = clip[0];
            int w = clip[2];
            Image img = fontImage;
            byte lh = fontData[2];
            byte chars = fontData[5];
            int ms = chars + 6;
            int lcFirstChar = mapLowercase ? 26 : 0;
            int bcFirstChar = lowercase ? 26 : 0;
            int digitsFirstChar = lcFirstChar + bcFirstChar + (digits ? 10 : 0);
            boolean forceLowercase = mapLowercase || mapUppercase;
            boolean forceUppercase = lowercase || uppercase;
            for(int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                boolean lowercaseChar = forceLowercase && ch >= 'a' && ch <= 'z';
                boolean uppercaseChar = forceUppercase && ch >= 'A' && ch <= 'Z';
                boolean digitsChar = digits && ch >= '0' && ch <= '9';
                int index = -1;
                int cn = -1;
                if(lowercaseChar) {
                    index = (cn = ch - 97) * 2;
                } else
                if(uppercaseChar) {
                    if(uppercase) {
                        index = (cn = ch - 65) * 2;
                    } else {
                        index = (cn = lcFirstChar + (ch - 65)) * 2;
                    }
                } else
                if(digitsChar) {
                    index = (cn = (lcFirstChar + bcFirstChar + ch) - 48) * 2;
                } else {
                    int glyphIndex = findGlyph(ch, ms + (digitsFirstChar << 1));
                    if(hasGlyphMap && glyphIndex != -1) {
                        // The glyph map byte offset is divided by 4 to get the glyph number after
                        // the letter and digit blocks.
                        cn = digitsFirstChar + glyphIndex / 4;
                        index = (digitsFirstChar << 1) + glyphIndex + 2;
                    }
                }
                // Row of the glyph in the font image
                int n = 0;
                // Each byte of the row table holds how many glyphs sit on one image row;
                // subtracting them finds the row and leaves cn as the column count.
                for(int j = 0; j < chars; j++) {
                    byte chC = fontData[6 + j];
                    if(cn >= chC) {
                        n++;
                        cn -= chC;
                    } else {
                        break;
                    }
                }
                // Glyphs are still measured and advanced when above the clip, but drawing stops
                // once y is below its bottom edge.
                if(y > lY) break;
                if(index != -1) {
                    byte width2 = fontData[ms + index + 1];
                    if(y + lh >= uY) {
                        int u = 255 & fontData[ms + index];
                        int v = lh * n;
                        // The clip is widened back to the saved area before narrowing to this
                        // glyph, since the previous glyph left it at its own cell.
                        intersectClip(g, clipRect, uX, uY, w, clipH);
                        clipToRect(g, clipRect, x, y, width2, lh);
                        // The image is shifted so that the glyph at (u, v) falls at (x, y) and the
                        // clip shows only that cell.
                        g.drawImage(img, x - u, y - v, 20);
                    }
                    x += width2 + letterSpacing;
                    continue;
                }
                if(ch == '\037') continue;
                if(ch == ' ') {
                    x += spaceWidth + letterSpacing;
                    continue;
                }
                if(ch == '\n' || ch == '\r') {
                    y += lh;
                    x = oX;
                    if((alignment & 0x10) != 0) {
                        x -= stringWidth(text.substring(i + 1), true) >> 1;
                    }
                    lines++;
                }
            }

            applyClipState(g, clipRect, savedClip);
            return lines;
        }
        int lh = getLineHeight();
        g.setFont(systemFont);
        g.setColor(fontColor);
        for(int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A full 64-character buffer is flushed as though a line break occurred, so very long
            // lines wrap onto the next line, which starts with this character.
            if(charBufferCount >= 64 && ch != '\n' && ch != '\r') {
                ch = '\n';
                i--;
            }
            if(ch == '\n' || ch == '\r') {
                if(charBufferCount > 0) {
                    g.drawChars(charBuffer, 0, charBufferCount, x, y, 20);
                }
                charBufferCount = 0;
                y += lh;
                x = oX;
                if((alignment & 0x10) != 0) {
                    x -= stringWidth(text.substring(i + 1), true) >> 1;
                }
                lines++;
                if(y > lY) break;
                continue;
            }
            // Characters on lines above the clip are dropped, but the line still advances y.
            if(ch != '\037' && y + lh >= uY) {
                charBuffer[charBufferCount++] = ch;
            }
        }

        if(charBufferCount > 0) {
            g.drawChars(charBuffer, 0, charBufferCount, x, y, 20);
            charBufferCount = 0;
        }
        return lines;
    }

    /**
     * Finds a character in the font's glyph map, scanning four-byte entries until the 0xFFFF
     * terminator is reached.
     *
     * @param character character to search for.
     * @param pointer start of the glyph table to scan.
     * @return offset of the matching entry from {@code pointer}, or {@code -1}.
     */
    private static int findGlyph(int character, int pointer) {
        if(_DD18 != SplashScreen.lookupTable[18]) return 0;
        int i;
        // Entries are read as signed big-endian 16-bit values, so 0xFFFF is -1 and ends the scan;
        // a table without it runs past the array.
        for(int m = pointer; (i = fontData[m] << 8 | fontData[m + 1] & 255) != -1; m += 4) {
            if(character == i) {
                // The returned offset is a byte offset and a multiple of 4, not a glyph count.
                return m - pointer;
            }
        }

        return -1;
    }

    /**
     * Wraps text to a maximum width using the active font.
     *
     * <p>Spaces and newlines are break points; a space chosen as a break becomes {@code '\r'},
     * and carriage returns already in the text are turned into spaces first.</p>
     *
     * @param text text to wrap.
     * @param maxWidth maximum line width in pixels.
     */
    public static String wrapText(String text, int maxWidth) {
        if(_DD18 != SplashScreen.lookupTable[18]) return null;
        StringBuffer buffer = new StringBuffer(text);
        int currentWidth = 0;
        int lastSplitIndex = -1;
        for(int i = 0; i < buffer.length();) {
            char ch;
            // A '\r' in the input becomes a space, so only breaks chosen here end up as '\r'.
            if((ch = buffer.charAt(i)) == ' ' || ch == '\n' || ch == '\r') {
                if(ch == '\r') {
                    ch = ' ';
                    buffer.setCharAt(i, ' ');
                }
                lastSplitIndex = i;
            }
            int charWidth;
            // A '\n' always forces a break so the width count restarts on each line.
            if(currentWidth + (charWidth = charWidth(ch)) > maxWidth || ch == '\n') {
                if(lastSplitIndex != -1) {
                    // Going back to the last space rewraps everything after it, which is measured
                    // again on the new line.
                    i = lastSplitIndex;
                    if(buffer.charAt(i) != '\n') {
                        buffer.setCharAt(i, '\r');
                    }
                    i++;
                } else {
                    // A word with no break point is split inside itself by inserting a '\r' before
                    // the character that overflows.
                    buffer.insert(i, '\r');
                    i++;
                }
                currentWidth = 0;
                lastSplitIndex = -1;
            } else {
                currentWidth += bitmapFont ? charWidth + letterSpacing : charWidth;
                i++;
            }
        }

        return buffer.toString();
    }

    /**
     * Reads a big-endian 16-bit value as a signed {@code short}.
     *
     * @param i packed chunk and offset, see {@link #readCharAt}.
     */
    public static final short readShortAt(int i) {
        if(_DD18 != SplashScreen.lookupTable[18]) return 0;
        return (short) readCharAt(i);
    }

    /**
     * Reads a big-endian unsigned 16-bit value from {@link #glyphChunks}.
     *
     * <p>The upper 12 bits of {@code i} select the chunk, the lower 20 bits the byte offset.</p>
     */
    public static final int readCharAt(int i) {
        if(_DD18 != SplashScreen.lookupTable[18]) return 0;
        // The arithmetic shift keeps the sign, so indices with the top bit set yield a negative
        // chunk index.
        int leaf = (i & 0xfff00000) >> 20;
        int inOffset = i & 0xfffff;
        byte blocks[];
        // Both bytes are masked to 0..255, so the result is always 0..65535.
        int v = ((blocks = glyphChunks[leaf])[inOffset] & 255) << 8 | blocks[inOffset + 1] & 255;
        return v;
    }

    /** Returns the width of one indexed frame. */
    public static int frameWidth(int index) {
        if(_DD19 != SplashScreen.lookupTable[19]) return 0;
        // Entries are four bytes starting at frame id 16; frame 16 reads table bytes 0-3, frame 17
        // bytes 4-7.
        int p = (index - 15 - 1) << 2;
        // Width is the 12 bits formed by byte 1 and the high nibble of byte 2; a signed byte 1
        // above 127 gives a negative width.
        return (frameTable[p + 1] << 8 | frameTable[p + 2] & 255) >> 4;
    }

    /** Returns the height of one indexed frame. @see #frameWidth */
    public static int frameHeight(int index) {
        if(_DD18 != SplashScreen.lookupTable[18]) return 0;
        int p = (index - 15 - 1) << 2;
        // Height is the low nibble of byte 2 followed by all of byte 3, giving 0 to 4095.
        return ((frameTable[p + 2] & 15) << 8) | (frameTable[p + 3] & 255);
    }

    /**
     * Loads the frame size table and prepares the per-frame image cache.
     */
    public static void loadFrameTables() {
        if(_DD18 != SplashScreen.lookupTable[18]) return;
        try {
            frameTable = Resources.readChunk(99);
        }
        catch(Exception exception) {
        }
        // 83 slots cover frame ids 15 to 97; higher ids would be out of range.
        frameCache = new Image[83];
        frameLastUsed = new long[83];
    }

    /**
     * Loads one indexed frame into the frame cache without exposing the returned image to callers.
     *
     * @param frame frame index.
     */
    public static void preloadFrame(int frame) {
        if(_DD18 != SplashScreen.lookupTable[18]) return;
        loadFrame(frame);
    }

    /**
     * Loads one indexed frame into the frame cache and returns its image.
     *
     * <p>Frames for which {@link GameState#isLocalized} holds have one copy per locale; the
     * other copies are dropped when the current locale's copy is loaded. Before loading, the
     * least recently used images are freed until the estimated memory fits the budget.</p>
     *
     * @param frame frame index.
     */
    public static Image loadFrame(int frame) {
        if(_DD18 != SplashScreen.lookupTable[18]) return null;
        int nFrame;
        int baseIdx = (nFrame = frame) - 15;

        if(GameState.isLocalized(frame)) {
            // Per-locale frames occupy consecutive cache slots, one per entry of LANGUAGES,
            // starting at the base frame's slot.
            if(frameCache[baseIdx + GameState.localeIndex] != null) {
                frameLastUsed[baseIdx + GameState.localeIndex] = System.currentTimeMillis();
                return frameCache[baseIdx + GameState.localeIndex];
            }

            // Only one locale copy is kept: before loading the current one, all sibling slots are
            // freed.
            for(int i = 0; i < LANGUAGES.length; i++) {
                freeFrame(baseIdx + i);
            }

            baseIdx += GameState.localeIndex;
            // The resource id is shifted by the same locale index as the cache slot, so frame +
            // localeIndex is the localized image.
            nFrame = frame + GameState.localeIndex;
        }
        else {
            if(frameCache[baseIdx] != null) {
                frameLastUsed[baseIdx] = System.currentTimeMillis();
                return frameCache[baseIdx];
            }
        }

        // Memory estimate assumes two bytes per pixel plus 1000 bytes of overhead; a 100x50 frame
        // needs 100*50*2+1000 = 11000.
        int imgMemReq = ((frameWidth(nFrame) * frameHeight(nFrame)) << 1) + 1000;
        System.out.println("Loading frame: " + nFrame);
        System.out.println("  need memory: " + imgMemReq);
        Image image = null;

        while(true) {
            // The budget is a fixed 9340000 minus what the cache already holds, not the runtime's
            // real free heap.
            int freeMem = 9340000 - frameMemory;
            System.out.println("  free memory: " + freeMem);
            if(freeMem >= imgMemReq) {
                try {
                    // The image is cached before the null check, so an absent image leaves the
                    // slot null and the next call tries to load it again.
                    image = frameCache[baseIdx] = Resources.readImage(nFrame);
                    if(image != null) {
                        System.out.println("  loaded successfully");
                        frameMemory += (image.getWidth() * image.getHeight()) << 1;
                        frameLastUsed[baseIdx] = System.currentTimeMillis();
                        System.out.println("  image memory: " + frameMemory);
                    }

                    else {
                        System.out.println("  image is absent");
                    }
                }
                catch(Throwable t) {
                    System.out.println("  got exception: " + t.toString());
                    // Any failure, including running out of memory, evicts the oldest frame and
                    // retries; once nothing can be freed the frame is given up as absent.
                    int held = frameMemory;
                    freeFrame(0);
                    if(frameMemory == held) {
                        return null;
                    }
                    continue;
                }
                return image;
            }

            // Not enough budget: evict one frame and test again, so several old frames may go
            // before one large frame fits.
            freeFrame(0);
        }
    }

    /**
     * Evicts the least-recently-used frame when {@code frame == 0}, or drops one specific cached
     * frame when {@code frame > 0}.
     *
     * @param frame target frame index to free.
     */
    public static void freeFrame(int frame) {
        if(_DD18 != SplashScreen.lookupTable[18]) return;
        if(frame == 0) {
            System.out.println("  looking for frame to free");
            long longestNotUsedTime = System.currentTimeMillis();
            long usedAgo = 0L;
            // Scanning starts at 1, so cache slot 0 (frame id 15) is never chosen for eviction.
            for(int i = 1; i < frameCache.length; i++) {
                if(frameCache[i] != null) {
                    long cT = longestNotUsedTime - frameLastUsed[i];
                    // Strict greater-than means a frame touched in the same millisecond as now is
                    // never picked; if no frame qualifies, frame stays 0 and nothing is freed.
                    if(cT > usedAgo) {
                        frame = i;
                        usedAgo = cT;
                    }
                }
            }

            System.out.println("  found frame: " + frame);
        }
        // A zero index from the search above means no candidate was found and is ignored here.
        if(frame > 0 && frameCache[frame] != null) {
            System.out.println("  freeing frame: " + frame);
            // Subtracts the same width*height*2 that loading added, so the total stays consistent
            // provided images are only removed here.
            frameMemory -= (frameCache[frame].getHeight() * frameCache[frame].getWidth()) << 1;
            frameCache[frame] = null;
            System.out.println("  image memory: " + frameMemory);
        }
    }

    /**
     * Frees a frame, and for per-locale frames every localized copy of it.
     *
     * @param frame frame id.
     */
    public static void freeFrameGroup(int frame) {
        if(_DD18 != SplashScreen.lookupTable[18]) return;
        if(GameState.isLocalized(frame)) {
            for(int i = 0; i < LANGUAGES.length; i++) {
                // Cache slots are frame id minus 15, so this frees each localized copy's slot
                // directly.
                freeFrame((frame + i) - 15);
            }

        } else {
            freeFrame(frame - 15);
        }
    }

    /**
     * Reads the next frame id from {@code data} and preloads that frame.
     *
     * @param data frame id list; the first byte is used as the read cursor.
     * @return {@code true} once the list's 0xFF terminator is reached.
     */
    public static boolean loadFromBytes(byte[] data) {
        if(_DD18 != SplashScreen.lookupTable[18]) return false;
        int frame = nextFrameIndex(data);
        if(frame > 0) {
            preloadFrame(frame);
        }
        // The first call returns 0, which neither preloads nor ends the list.
        return frame == -1;
    }

    /** Advances the cursor stored in {@code data[0]} and returns the next frame id, or {@code -1} at the end. */
    private static int nextFrameIndex(byte[] data) {
        if(_DD18 != SplashScreen.lookupTable[18]) return 0;
        int i = data[0] & 255;
        if(i == 0) {
            // A cursor of 0 means not started: it is moved to 1 and 0 is returned, so the first
            // call preloads nothing.
            data[0] = 1;
            return 0;
        }
        // The cursor is one byte, so a list longer than 254 ids cannot be addressed and would
        // wrap.
        i = data[data[0]] & 255;
        if(i == 255) {
            return -1;
        } else {
            data[0]++;
            return i;
        }
    }

    public static int _DD18 = 10009;
    public static int _DD19 = 14698;
}
