package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Test;

import AlbeVio.AlbeVio;

/** The resource banks, bitmap text, clips, the frame cache, widgets, sprites and sound. */
public class LibraryTest {
    /** Runs a case while the canvas is hidden (no frames run), then puts back the statics. */
    abstract static class Held implements Runnable {
        abstract void test() throws Exception;

        static void game() {
            Emulator.waitFor("the game", new Callable<Boolean>() {
                public Boolean call() {
                    return AlbeVio.rootScene != null && Resources.midlet.canvas != null;
                }
            });
        }

        public void run() {
            game();
            Resources.display.setCurrent(new Form(""));
            Emulator.sync();
            // Each frame thread waits (a frame thread of an earlier MIDlet may wait for ever),
            // and finds the canvas hidden, its updates after hiding done, when it goes on.
            Emulator.waitFor("no frames", new Callable<Boolean>() {
                public Boolean call() {
                    for (StackTraceElement[] t : Thread.getAllStackTraces().values()) {
                        for (int i = 0; i < t.length; i++) {
                            if (t[i].toString().startsWith("unnamed.GameView.run(") && (i == 0
                                    || !t[i - 1].getMethodName().matches("sleep|serviceRepaints"))) {
                                return false;
                            }
                        }
                    }
                    return !Resources.midlet.canvas.isShown() && Resources.midlet.canvas.settle == 0;
                }
            });
            int locale = GameState.localeIndex, flags = AlbeVio.stateFlags;
            boolean sound = GameState.soundEnabled, music = GameState.musicMode;
            Scene scene = AlbeVio.rootScene;
            try {
                test();
            } catch (Exception e) {
                throw new AssertionError(e);
            } finally {
                GameState.localeIndex = locale;
                GameState.soundEnabled = sound;
                GameState.musicMode = music;
                AlbeVio.stateFlags = flags;
                AlbeVio.rootScene = scene;
                AlbeVio.queueSize = 0;
                AlbeVio.heldKeys = 0;
                Sprite.animationsFrozen = false;
                Draw.currentFontIndex = -1;
                Draw.selectFont(1);
                Resources.display.setCurrent(Resources.midlet.canvas);
                Emulator.sync();
            }
        }

        static Graphics black(Image img) {
            Graphics g = img.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            Draw.resetClip(g, Draw.clipRect);
            return g;
        }

        static int px(Image img, int x, int y) {
            int[] p = new int[1];
            img.getRGB(p, 0, 1, x, y, 1, 1);
            return p[0] & 0xFFFFFF;
        }

        /** The first and last columns lit in rows y0..y1, or -1, -1. */
        static int[] lit(Image img, int y0, int y1) {
            int[] r = {-1, -1};
            for (int y = y0; y <= y1; y++) {
                for (int x = 0; x < 176; x++) {
                    if (px(img, x, y) != 0) {
                        r[0] = r[0] < 0 ? x : Math.min(r[0], x);
                        r[1] = Math.max(r[1], x);
                    }
                }
            }
            return r;
        }
    }

    static class Banks extends Held {
        void test() throws Exception {
            // Bank /1 holds only the string table, so the chunk is the bank array itself.
            byte[] table = Resources.readChunk(0);
            assertSame(Resources.chunkData, table);
            assertEquals(1, Resources.bankIndex);
            Resources.strings = null;
            Resources.loadStrings(0);
            assertEquals(118, Resources.strings.length);
            assertEquals("CAREER", Resources.strings[1]);
            assertEquals("WELL DONE!", Resources.strings[117]);
            // Switching banks: /4 (a copy of one chunk), /3, /2.
            byte[] frames = Resources.readChunk(99);
            assertEquals(4, Resources.bankIndex);
            assertEquals(4 * 82, frames.length);
            assertNotSame(Resources.chunkData, frames);
            assertEquals(2, frames[(26 - 16) * 4]);
            Image arrows = Resources.readImage(26);
            assertEquals(3, Resources.bankIndex);
            assertEquals(24, arrows.getWidth());
            assertEquals(0x52494646, Resources.readStream(5).readInt());
            assertEquals(2, Resources.bankIndex);
            // Absent chunks (offset 0xFFFFF) in each bank.
            assertNull(Resources.readChunk(1));
            assertNull(Resources.readImage(27));
            assertNull(Resources.readStream(98));
            try {
                Resources.openResource("/5");
                fail();
            } catch (RuntimeException e) {
                assertEquals("Resource /5 not found.", e.getMessage());
            }
        }
    }

    @Test
    public void resourceBanksAndStrings() {
        Emulator.run(Banks.class);
    }

    static class Fonts extends Held {
        byte[] m;

        // The advance of glyph i: a-z 0-25, A-Z 26-51, 0-9 52-61.
        int adv(int i) {
            return m[6 + m[5] + 2 * i + 1];
        }

        void test() {
            if (Draw.fontTable.length > 3) {
                Draw.fontTable[3] = null;
            }
            Draw.registerFont(16, 100, 3);
            Draw.registerFont(17, 101, 3);
            assertEquals(new Integer(16), Draw.fontTable[3][0]);
            m = (byte[]) Draw.fontTable[3][1];
            m[3] = 2;
            Draw.currentFontIndex = -1;
            Draw.selectFont(3);
            int space = m[6 + m[5] + 124 + 3];
            assertEquals(adv(0) + 2 + adv(51) + 2 + adv(57) + 2 + space,
                    Draw.stringWidth("aZ5 ", false));
            assertEquals(adv(0) + 2 + adv(1), Draw.stringWidth("a\037b\nc", true));
            int[] size = new int[2];
            Draw.measureText("ab\n\nb", size);
            assertArrayEquals(new int[] {adv(0) + 2 + adv(1), 30}, size);
            // Wrapping: at the last space, inside a word that has none, at '\n'; '\r' is a space.
            int w = Draw.stringWidth("ab ab", false);
            assertEquals("ab ab\rab", Draw.wrapText("ab ab ab", w));
            assertEquals("aaa\raa", Draw.wrapText("aaaaa", 3 * adv(0) + 4));
            assertEquals("b\nab\rab", Draw.wrapText("b\nab ab", w - 1));
            assertEquals("ab ab", Draw.wrapText("ab\rab", 100));
            // Flag pairs that a font may not have.
            int[] bad = {0x30, 0x22, 0x11};
            for (int i = 0; i < bad.length; i++) {
                m[4] = (byte) bad[i];
                Draw.currentFontIndex = -1;
                try {
                    Draw.selectFont(3);
                    fail("flags " + bad[i]);
                } catch (Error e) {
                    assertTrue(e.getMessage().startsWith("A font can't have both"));
                }
            }
        }
    }

    @Test
    public void bitmapFontsMeasureAndWrap() {
        Emulator.run(Fonts.class);
    }

    static class Text extends Held {
        void test() {
            Image img = Image.createImage(176, 208);
            Graphics g = black(img);
            String a = "HI", b = "WIDE LINE";
            int wa = Draw.stringWidth(a, false), wb = Draw.stringWidth(b, false);
            // Measured with a font while none is selected.
            Draw.currentFontIndex = -1;
            assertEquals(wa, Draw.stringWidthWithFont(a, 1, false));
            // Centred in a 100 wide box at x 40: each line about its own middle, 90.
            assertEquals(2, Draw.drawStringAligned(g, a + "\n" + b, 40, 20, 0, 0x10, 100));
            int[] first = lit(img, 20, 29), second = lit(img, 30, 39);
            assertTrue(first[0] >= 90 - wa / 2 && first[1] < 90 - wa / 2 + wa);
            assertTrue(first[1] - first[0] > wa / 2);
            assertTrue(second[0] >= 90 - wb / 2 && second[1] < 90 - wb / 2 + wb);
            assertTrue(second[1] - second[0] > wb * 3 / 4);
            // Left aligned and clipped to rows 50-64; the clip is given back.
            g = black(img);
            Draw.intersectClip(g, Draw.clipRect, 0, 50, 176, 15);
            Draw.drawStringAligned(g, "W\nW\nW\nW", 5, 40, 0, 0, 0);
            assertArrayEquals(new int[] {0, 50, 176, 15, 0, 0}, Draw.clipRect);
            assertEquals(-1, lit(img, 0, 49)[0]);
            assertEquals(-1, lit(img, 65, 207)[0]);
            int[] w = lit(img, 50, 64);
            assertTrue(w[0] >= 5 && w[1] < 5 + Draw.stringWidth("W", false));
        }
    }

    @Test
    public void bitmapTextCentredAndClipped() {
        Emulator.run(Text.class);
    }

    static class Clips extends Held {
        void test() {
            Graphics g = Image.createImage(176, 208).getGraphics();
            int[] c = new int[6], saved = new int[6];
            g.translate(7, 9);
            Draw.resetClip(g, c);
            assertArrayEquals(new int[] {0, 0, 176, 208, 0, 0}, c);
            assertEquals(0, g.getTranslateX());
            // Clamped to the screen; an empty one is a zero clip at the corner.
            Draw.intersectClip(g, c, -10, 200, 50, 50);
            assertArrayEquals(new int[] {0, 200, 40, 8, 0, 0}, c);
            Draw.intersectClip(g, c, 300, 0, 10, 10);
            assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0}, c);
            Draw.intersectClip(g, c, 10, 10, 100, 100);
            Draw.copyClip(saved, c);
            Draw.clipToRect(g, c, 50, 0, 100, 30);
            assertArrayEquals(new int[] {50, 10, 60, 20, 0, 0}, c);
            // The origin moves the local coordinates and the screen clamp with it.
            Draw.translateClip(g, c, 20, 5);
            assertArrayEquals(new int[] {30, 5, 60, 20, 20, 5}, c);
            assertEquals(20, g.getTranslateX());
            Draw.intersectClip(g, c, 150, 0, 100, 10);
            assertArrayEquals(new int[] {150, 0, 6, 10, 20, 5}, c);
            Draw.applyClipState(g, c, saved);
            assertArrayEquals(saved, c);
            assertEquals(0, g.getTranslateX());
            g.translate(3, 3);
            Draw.restoreClipState(g, c);
            assertEquals(0, g.getTranslateY());
        }
    }

    @Test
    public void clipHelpers() {
        Emulator.run(Clips.class);
    }

    static class Frames extends Held {
        void test() {
            // Frame 58 has one copy per language at 58-62, held in slots 43-47.
            Draw.freeFrameGroup(58);
            GameState.localeIndex = 2;
            Image de = Draw.loadFrame(58);
            assertSame(de, Draw.frameCache[45]);
            assertEquals(Resources.index[60][0], Resources.chunkOffset);
            assertSame(de, Draw.loadFrame(58));
            GameState.localeIndex = 0;
            Image en = Draw.loadFrame(58);
            assertNotSame(de, en);
            assertEquals(Resources.index[58][0], Resources.chunkOffset);
            assertSame(en, Draw.frameCache[43]);
            assertNull(Draw.frameCache[45]);
            // Out of budget: the least recently used frames go until the new one fits.
            for (int id = 63; id <= 65; id++) {
                Draw.freeFrameGroup(id);
            }
            Draw.loadFrame(16);
            Image a = Draw.loadFrame(64), b = Draw.loadFrame(65);
            long now = System.currentTimeMillis();
            for (int i = 0; i < Draw.frameCache.length; i++) {
                Draw.frameLastUsed[i] = now;
            }
            Draw.frameLastUsed[64 - 15] = now - 9000;
            Draw.frameLastUsed[65 - 15] = now - 5000;
            int sizeA = a.getWidth() * a.getHeight() * 2;
            int need = Draw.frameWidth(63) * Draw.frameHeight(63) * 2 + 1000;
            int mem = Draw.frameMemory;
            Draw.frameMemory = 9340000 - need + sizeA - 1;
            Image c = Draw.loadFrame(63);
            int sizeC = c.getWidth() * c.getHeight() * 2;
            assertNull(Draw.frameCache[64 - 15]);
            assertSame(b, Draw.frameCache[65 - 15]);
            assertSame(c, Draw.frameCache[63 - 15]);
            assertTrue(Draw.frameCache[16 - 15] != null);
            assertEquals(9340000 - need - 1 + sizeC, Draw.frameMemory);
            Draw.frameMemory = mem - sizeA + sizeC;
            // A frame that fails to decode every time is given up once nothing more can be freed.
            Draw.freeFrameGroup(24);
            int[] entry = Resources.index[24];
            Resources.index[24] = new int[] {1, 10};
            final Image[] got = {a};
            Thread load = new Thread() {
                public void run() {
                    got[0] = Draw.loadFrame(24);
                }
            };
            try {
                load.start();
                load.join(5000);
            } catch (InterruptedException e) {
            } finally {
                Resources.index[24] = entry;
            }
            assertFalse(load.isAlive());
            assertNull(got[0]);
        }
    }

    @Test
    public void frameCacheLanguagesAndEviction() {
        Emulator.run(Frames.class);
    }

    static class Layout extends Held {
        void test() {
            // A column filling a box with margins, a row filling the column: three stretchy
            // groups share the free height (width) to the last pixel; the rest is centred.
            Widget root = Widget.createBox(0, 0, 176, 208);
            root.setMargins(4, 4, 6, 10);
            Widget col = Widget.createToggle(root, true);
            Widget.createGroup(col);
            Widget t = Widget.createText(col, "AB", 0);
            Widget.createGroup(col);
            Widget row = Widget.createToggled(col, false);
            Widget l = Widget.createTiled(row, 20, 10, 0xFF);
            for (int i = 0; i < 3; i++) {
                Widget.createGroup(row);
            }
            Widget r = Widget.createTiled(row, 14, 10, 0xFF);
            Widget tile = Widget.createTiled(col, 100, 20, 0xFF0000);
            Widget pic = Widget.createImageBox(col, 26);
            pic.setLeftMargin(3);
            Widget field = Widget.createTextField(col, 1, "AB", 8, 1);
            Widget wrap = Widget.createText(col,
                    "THE QUICK BROWN FOX JUMPS OVER THE LAZY DOG AGAIN AND AGAIN", 0x100);
            Widget g3 = Widget.createGroup(col);
            root.validate();
            assertEquals(168, col.width);
            assertEquals(192, col.height);
            Widget prev = null;
            for (Widget w = col.firstChild; w != null; w = w.nextSibling) {
                assertEquals(prev == null ? 6 : prev.posY + prev.getTotalHeight(), w.posY);
                prev = w;
            }
            assertEquals(198, g3.posY + g3.height);
            assertEquals(4 + (168 - t.width) / 2, t.posX);
            assertEquals(Draw.stringWidth("AB", false), t.width);
            assertEquals(4, l.posX);
            assertEquals(172, r.posX + r.width);
            assertEquals(12, pic.width);
            assertEquals(pic.posX + 3, pic.getImage().getScreenX());
            assertEquals(t.width, field.width);
            // The wrapped text takes the column's width and, after a second pass, its lines.
            assertEquals(168, wrap.width);
            String[] lines = wrap.text.split("\r");
            assertTrue(lines.length > 1);
            assertEquals(lines.length * 10, wrap.height);
            for (int i = 0; i < lines.length; i++) {
                assertTrue(Draw.stringWidth(lines[i], false) <= 168);
            }
            // setOffset sizes the box inside the tile.
            tile.setOffset(60, -1);
            root.validate();
            assertEquals(60, tile.width);
            Image img = Image.createImage(176, 208);
            root.paint(black(img));
            assertEquals(0xFF0000, px(img, tile.posX + 30, tile.posY + 10));
            tile.setVisible(false);
            root.paint(black(img));
            assertEquals(0, px(img, tile.posX + 30, tile.posY + 10));
        }
    }

    @Test
    public void widgetLayout() {
        Emulator.run(Layout.class);
    }

    static class Scroll extends Held {
        Widget view;
        Sprite up = new Sprite(26), down = new Sprite(26);

        void build(int align, int rows) {
            Widget root = Widget.createBox(0, 0, 176, 100);
            view = Widget.createFlagged(Widget.createToggle(root, true), true);
            view.setImages(up, down);
            Widget list = Widget.createToggle(view, true);
            list.setAlignment(align);
            for (int i = 0; i < rows; i++) {
                Widget.createTiled(list, 150, 20, 0x100000 * (i + 1));
            }
            up.setVisible(true);
            down.setVisible(true);
            root.validate();
        }

        void test() {
            build(0x11, 10);
            assertEquals(100, view.height);
            assertFalse(up.isVisible());
            assertFalse(view.scrollBy(0, -30));
            assertEquals(30, view.getValue(1));
            assertTrue(up.isVisible() && down.isVisible());
            Image img = Image.createImage(176, 208);
            view.paint(black(img));
            assertEquals(0x200000, px(img, 88, 5));
            assertEquals(0, px(img, 88, 100));
            assertTrue(view.scrollBy(0, -200));
            assertEquals(100, view.getValue(1));
            assertFalse(down.isVisible());
            assertTrue(view.scrollBy(0, 500));
            assertEquals(0, view.getValue(1));
            assertFalse(up.isVisible());
            // Bottom aligned: the list starts at its end, and scrolls up to -100.
            build(0x21, 10);
            assertFalse(down.isVisible());
            assertTrue(up.isVisible());
            assertFalse(view.scrollBy(0, 40));
            assertTrue(view.scrollBy(0, 100));
            assertEquals(-100, view.getValue(1));
            assertFalse(up.isVisible());
            // A list shorter than the view does not scroll.
            build(0x11, 3);
            assertTrue(view.scrollBy(0, -10));
            assertEquals(0, view.getValue(1));
        }
    }

    @Test
    public void viewportScrollLimitsAndArrows() {
        Emulator.run(Scroll.class);
    }

    static class Sprites extends Held {
        void test() {
            Image strip = Draw.loadFrame(26);
            int f0 = px(strip, 6, 4), f1 = px(strip, 18, 4);
            Image img = Image.createImage(176, 208);
            Graphics g = black(img);
            Sprite s = new Sprite(26);
            assertEquals(12, s.getWidth());
            s.moveBy(6, 4);
            s.setPosition(56, 54);
            s.paint(g, Draw.clipRect);
            assertEquals(f0, px(img, 56, 54));
            assertArrayEquals(new int[] {50, 61}, lit(img, 50, 57));
            s.setFrame(1);
            s.setPosition(106, 54);
            s.paint(g = black(img), Draw.clipRect);
            assertEquals(f1, px(img, 106, 54));
            assertArrayEquals(new int[] {100, 111}, lit(img, 50, 57));
            // Clipped to x < 104, and the caller's clip is given back.
            g = black(img);
            Draw.intersectClip(g, Draw.clipRect, 0, 0, 104, 208);
            s.paint(g, Draw.clipRect);
            assertArrayEquals(new int[] {100, 103}, lit(img, 50, 57));
            assertArrayEquals(new int[] {0, 0, 104, 208, 0, 0}, Draw.clipRect);
            s.setVisible(false);
            s.paint(g = black(img), Draw.clipRect);
            assertArrayEquals(new int[] {-1, -1}, lit(img, 50, 57));
            s.setVisible(true);
            // Sequences of (end time, frame): one run, looping, paused, frozen.
            AlbeVio.frameDelta = 60;
            Animation seq = Sprite.createSequence(new int[] {100, 0, 200, 1});
            assertEquals("00011111", frames(g, s, seq, 0, 8));
            assertTrue(s.isFrameComplete());
            assertEquals(4, s.stateBits & 4);
            assertEquals("00011001", frames(g, s, seq, 2, 8));
            int time = s.frameTime;
            s.pauseAnimation();
            s.paint(g, Draw.clipRect);
            assertEquals(time, s.frameTime);
            s.resumeAnimation();
            s.paint(g, Draw.clipRect);
            assertTrue(time != s.frameTime);
            s.setFrame(1);
            assertEquals("111", frames(g, s, seq, 4, 3));
            Sprite.animationsFrozen = true;
            assertEquals("111", frames(g, s, seq, 0, 3));
        }

        String frames(Graphics g, Sprite s, Animation seq, int flags, int n) {
            s.setSequence(seq, flags);
            String shown = "";
            for (int i = 0; i < n; i++) {
                s.paint(g, Draw.clipRect);
                shown += s.frame;
            }
            return shown;
        }
    }

    @Test
    public void spriteFramesSequencesAndClip() {
        Emulator.run(Sprites.class);
    }

    static class Sound extends Held {
        static final byte[] MIDI = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T',
            'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};

        static int loops(Player p) throws Exception {
            Field f = p.getClass().getDeclaredField("iLoopCount");
            f.setAccessible(true);
            return f.getInt(p);
        }

        void test() throws Exception {
            // An effect is read from its bank once, then cached.
            GameState.setSoundEnabled(true);
            GameState.musicMode = false;
            Resources.soundCache.remove(new Integer(6));
            Resources.soundCache.remove(new Integer(7));
            Resources.playingIds[0] = 0;
            GameState.playEffect(6);
            assertEquals(6, Resources.playingIds[0]);
            assertEquals('R', ((byte[]) Resources.soundCache.get(new Integer(6)))[0]);
            // The player type comes from the data's header (cached data for ids past the banks).
            String[] heads = {"RIFF", "ID3 ", "MThd", "#!AMR", "X"};
            String[] types = {"audio/x-wav", "audio/mpeg", "audio/midi", null, null};
            try {
                for (int i = 0; i < heads.length; i++) {
                    byte[] data = i == 2 ? MIDI : (heads[i] + "\0\0\0\0\0\0\0\0").getBytes();
                    Resources.soundCache.put(new Integer(1000 + i), data);
                    Resources.playSound(1000 + i, false);
                    Player p = Resources.players[0];
                    assertEquals(types[i], p == null ? null : p.getContentType());
                }
                // Music loops without end, an effect plays once, on the one channel. (With no
                // sound device, the MIDI player has no sequencer and only keeps its state.)
                Resources.playSound(1002, true);
                Player music = Resources.players[0];
                assertEquals(-1, loops(music));
                Resources.soundCache.put(new Integer(1005), MIDI);
                Resources.playSound(1005, false);
                Player effect = Resources.players[0];
                assertNotSame(music, effect);
                assertEquals(1, loops(effect));
                assertEquals(Player.STARTED, effect.getState());
                // Sound off stops it, and plays nothing more.
                GameState.setSoundEnabled(false);
                assertEquals(Player.PREFETCHED, effect.getState());
                GameState.playEffect(7);
                assertEquals(1005, Resources.playingIds[0]);
                assertNull(Resources.soundCache.get(new Integer(7)));
                // A stopped effect starts again on its own player.
                Resources.playSound(1005, false);
                assertSame(effect, Resources.players[0]);
                assertEquals(Player.STARTED, effect.getState());
            } finally {
                for (int i = 1000; i < 1006; i++) {
                    Resources.soundCache.remove(new Integer(i));
                }
            }
        }
    }

    @Test
    public void soundTypeLoopChannelAndCache() {
        Emulator.run(Sound.class);
    }
}
