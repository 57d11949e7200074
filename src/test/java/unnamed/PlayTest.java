package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import AlbeVio.AlbeVio;

/**
 * A level played as a player plays it, from the menus to each of its ends, and paused;
 * then the rules under them (merging, the specials, the lanes, the state stack, the end script).
 */
public class PlayTest {
    /**
     * Key flags passed straight to GameScreen.handleKey: SELECT is bit 16 and PAUSE is bit 22
     * (4194304 = 1 << 22).
     */
    static final int SELECT = 0x10000, PAUSE = 4194304;

    /** Helpers for the cases, which run in the MIDlet class loader. */
    abstract static class Play implements Runnable {
        static void until(String what, Callable<Boolean> c) {
            Emulator.waitFor(what, c);
        }

        static void scene(final Scene s) {
            Draw.setScene(s);
            // The scene counts as shown only once currentScene holds it.
            until("the scene", new Callable<Boolean>() {
                public Boolean call() {
                    return AlbeVio.currentScene == s;
                }
            });
        }

        /** The menu screen on show (GameCanvas keeps its number private). */
        static int screen() {
            try {
                Field f = GameCanvas.class.getDeclaredField("screen");
                f.setAccessible(true);
                return f.getInt(GameState.gameCanvas);
            } catch (Exception e) {
                // A reflection failure stops the case at once.
                throw new IllegalStateException(e);
            }
        }

        static void untilScreen(final int n) {
            until("screen " + n, new Callable<Boolean>() {
                public Boolean call() {
                    // The scene is checked too, since the screen number can match while another
                    // scene is showing.
                    return AlbeVio.currentScene == GameState.gameCanvas && screen() == n;
                }
            });
        }

        static void menu() {
            GameState.gameCanvas.setScreen(1);
            scene(GameState.gameCanvas);
        }

        /** Career (slot 1, the only open one) or Endless, chosen from the main menu by keys. */
        static GameScreen start(boolean career) {
            menu();
            // Only slot 1 is left open, and bit 4 of stateFlags and timingReset are cleared, so
            // leftovers from an earlier case can't decide the final checks.
            GameState.highestSlot = 0;
            AlbeVio.stateFlags &= ~4;
            AlbeVio.timingReset = false;
            // The wait below needs a GameScreen other than this one, so an earlier game already in
            // state 3 does not end it.
            final GameScreen old = GameState.gameScreen;
            if (career) {
                // Career goes through screen 6 before the second -5; in Endless, -2 and then -5
                // picks it.
                Emulator.key(-5);
                untilScreen(6);
            } else {
                Emulator.key(-2);
            }
            Emulator.key(-5);
            until("the game", new Callable<Boolean>() {
                public Boolean call() {
                    return GameState.gameScreen != old && GameState.gameScreen.state == 3;
                }
            });
            return GameState.gameScreen;
        }

        /**
         * The front piece rolls from the lane's first cell along exitCell, inside the cells (the
         * frame thread may be between setting its cell and its place).
         */
        static void rollsIn(final GameScreen d) {
            final Item head = d.laneHeads[0];
            // Held in an array so the callable can update the last cell seen.
            final Cell[] last = {d.laneStarts[0]};
            assertTrue(last[0].isStart);
            until("the front piece on its fourth cell", new Callable<Boolean>() {
                public Boolean call() {
                    Cell c = head.track;
                    Cell e = last[0];
                    // Between two polls the piece may pass one or two cells, so its new cell must
                    // be the next one or the one after; any other cell fails the case.
                    if (c != e) {
                        e = e.exitCell;
                        assertTrue(c == e || c == e.exitCell);
                        last[0] = c;
                    }
                    int x = head.x;
                    int y = head.y;
                    // Past the first cell, x and y must lie in the box spanning this cell and the
                    // one before it, plus 28, because the cell may already be set while the place
                    // is not.
                    if (head.lanePos > 0 && c.entryCell != null) {
                        Cell p = c.entryCell;
                        assertTrue(x >= Math.min(c.posX, p.posX) && x <= Math.max(c.posX, p.posX) + 28);
                        assertTrue(y >= Math.min(c.posY, p.posY) && y <= Math.max(c.posY, p.posY) + 28);
                    }
                    return c == d.laneStarts[0].exitCell.exitCell.exitCell;
                }
            });
        }

        /** Speeds the lanes up and lets the front piece of lane 0 reach the end of its end cell. */
        static void block(final GameScreen d) {
            d.levelProgress = 99;
            until("a blocked lane", new Callable<Boolean>() {
                public Boolean call() {
                    Item h = d.laneHeads[0];
                    if (d.state == 3 && h.track.isEnd) {
                        // The front piece is parked at its end cell's last place: 0 on a reversed
                        // cell, which is run backwards, and 27 otherwise.
                        h.pos = h.track.reversed ? 0 : 27;
                    }
                    return d.state == 6 || d.state == 5;
                }
            });
        }

        /** The single-part pieces on the board. */
        static Vector singles(GameScreen d) {
            Vector v = new Vector();
            for (int lane = 0; lane < d.laneCount; lane++) {
                // The walk goes backwards from the front piece and stops at the first piece with a
                // negative lanePos, so those pieces are never counted.
                for (Item it = d.laneHeads[lane]; it != null && it.lanePos >= 0; it = it.prev) {
                    if (it.state == 1) {
                        v.addElement(it);
                    }
                }
            }
            return v;
        }

        /**
         * A game of the slot driven by this thread alone: the frame thread runs an idle scene
         * (but still times the frames).
         */
        static GameScreen build(int slot, boolean career) {
            // The game is driven by this thread's update calls, and the Idle scene keeps the frame
            // thread from updating it as well.
            if (!(AlbeVio.currentScene instanceof Idle)) {
                scene(new Idle());
            }
            // A first frame delta means the clock is already running before the game's first
            // frame.
            until("frame timing", new Callable<Boolean>() {
                public Boolean call() {
                    return AlbeVio.frameDelta > 0;
                }
            });
            GameState.careerMode = career;
            GameState.selectedSlot = slot;
            GameState.highestSlot = 0;
            GameState.badgeFlags = 0;
            GameScreen d = new GameScreen();
            GameState.gameScreen = d;
            // Three frames take a new screen from setup into play, state 3.
            for (int i = 0; i < 3; i++) {
                d.update();
            }
            assertEquals(3, d.state);
            return d;
        }

        /** Frames until n single pieces are on the board. */
        static Vector roll(GameScreen d, int n) {
            // The 5000-frame cap ends the loop on a board that never shows n singles; the result
            // can then hold fewer.
            for (int i = 0; i < 5000 && singles(d).size() < n; i++) {
                d.update();
            }
            return singles(d);
        }

        /** The select key with the cursor on a piece, then a frame. */
        static void press(GameScreen d, Item select) {
            // The piece is selected directly, not by walking the cursor to it.
            d.selectedItem = select;
            d.handleKey(SELECT, true, 0, 0);
            d.update();
        }
    }

    /** A scene that does nothing, shown while a test's thread drives a game. */
    static class Idle implements Scene {
        public void onPause() {
        }

        public void resume() {
        }

        public int mapKey(int flags) {
            // Keys pass through unmapped and every other method does nothing, so frames leave the
            // driven game alone.
            return flags;
        }

        public void handleKey(int keyCode, boolean pressed, int a, int b) {
        }

        public void update() {
        }

        public void paint(Graphics g) {
        }
    }

    static class CareerWon extends Play {
        public void run() {
            final GameScreen d = start(true);
            assertTrue(GameState.careerMode);
            assertEquals(1, GameState.selectedSlot);
            assertEquals(4, d.deliveriesNeeded);
            rollsIn(d);
            // The cursor walks the empty cells of board A: 1, 9, 7 and 3 go diagonally.
            int[] keys = {49, 57, 55, 51, -3, -4, -1, -2, -3};
            // Each value is where the cursor lands after the matching key: 8 - 6 = 2 is one row
            // back, and 8 - 1 = 7 is one column back.
            final int[] cells = {1, 8, 13, 8, 7, 8, 2, 8, 7};
            for (int i = 0; i < keys.length; i++) {
                Emulator.key(keys[i]);
                final int to = cells[i];
                until("cursor on " + to, new Callable<Boolean>() {
                    public Boolean call() {
                        return d.cursorIndex == to;
                    }
                });
            }
            // The cursor is drawn 14 right of its cell's corner and 7 below it.
            assertEquals(d.cells[7].posX + 14, GameCanvas.cursor.getScreenX());
            assertEquals(d.cells[7].posY + 7, GameCanvas.cursor.getScreenY());
            // On the lane it takes the next piece that rolls in and follows it.
            Emulator.key(-3);
            // Left from cell 7 lands on lane cell 6, where the cursor does not stay: it takes the
            // piece that rolls in and tracks that piece's cell and x.
            until("the cursor following a piece", new Callable<Boolean>() {
                public Boolean call() {
                    Item a = d.selectedItem;
                    return a != null && a.track.index != 6 && d.cursorIndex == a.track.index
                            && GameCanvas.cursor.getScreenX() == a.x;
                }
            });
            final Item a = d.selectedItem;
            Emulator.key(-5);
            until("the held piece blinking", new Callable<Boolean>() {
                public Boolean call() {
                    // A held piece blinks, so its own part is hidden on some frames.
                    return d.heldItem == a && !a.parts[a.slot].isVisible();
                }
            });
            until("the kid waiting", new Callable<Boolean>() {
                public Boolean call() {
                    return d.kidMode[0] == 1;
                }
            });
            // The last delivery: b takes a's five parts (two merges behind it) and the kid wants it.
            Vector on = singles(d);
            Item b = (Item) on.elementAt(on.elementAt(0) == a ? 1 : 0);
            // These four lines stage a finished delivery: b gets a's colour, and a claims two
            // merges behind it (depth 2) and exactly the parts b lacks, so the pair fills all six
            // bits of 0x3F. With b.mask 0x04, a.mask becomes 0x3B.
            b.type = a.type;
            a.depth = 2;
            a.mask = (byte) (0x3F & ~b.mask);
            a.state = 5;
            d.kidKind[0] = a.type;
            // Three of the four needed deliveries are marked done, so this merge is the one that
            // wins the level.
            d.delivered = 3;
            for (int i = 0; i < 40 && d.selectedItem != b; i++) {
                int at = d.cursorIndex;
                int to = b.track.index;
                // Cells are numbered in rows of six: the row is index / 6 and the column index %
                // 6. -1 and -2 move to a lower and a higher row, -3 and -4 to a lower and a higher
                // column. From 3 to 14 the first key is -2, as row 2 is past row 0.
                Emulator.key(to / 6 < at / 6 ? -1 : to / 6 > at / 6 ? -2 : to % 6 < at % 6 ? -3 : -4);
            }
            assertSame(b, d.selectedItem);
            Emulator.key(-5);
            until("the kid happy", new Callable<Boolean>() {
                public Boolean call() {
                    return d.happyKids == 1 && d.delivered == 4;
                }
            });
            assertEquals(6, b.state);
            assertEquals("x3", GameScreen.popupText);
            // 50 a point and the kid's time left (in hundredths of the wait) for each merge past one.
            String combo = GameScreen.comboText;
            assertTrue(combo, combo.endsWith("x3"));
            int left = Integer.parseInt(combo.substring(0, combo.length() - 2));
            assertTrue(left > 80 && left <= 100);
            // With left at 90 the score is 150 + 2 × 90 = 330.
            assertEquals(150 + 2 * left, d.score);
            assertEquals("" + d.score, GameScreen.scoreText);
            assertEquals(" 4", GameScreen.timeText);
            assertEquals(':', GameScreen.clockText.charAt(2));
            untilScreen(17);
            assertEquals(d.score, GameState.currentScore);
            assertEquals(d.score, GameState.slotScores[0]);
            assertEquals(1, GameState.happyKids);
            assertEquals(0, GameState.angryKids);
            // A finished level leaves bit 4 of stateFlags clear.
            assertEquals(0, AlbeVio.stateFlags & 4);
        }
    }

    @Test
    public void careerLevelWon() {
        Emulator.run(CareerWon.class);
    }

    static class CareerLost extends Play {
        public void run() {
            final GameScreen d = start(true);
            until("the kid waiting", new Callable<Boolean>() {
                public Boolean call() {
                    return d.kidMode[0] == 1 && !d.kidModeChanged[0];
                }
            });
            // A new kid waits more than 59 s of the accumulated clock.
            assertTrue(d.kidTimers[0] - AlbeVio.accumulatedTime > 59000);
            // At the end of the wait the kid turns angry (costing 50 from 100 points on) and walks off.
            d.score = 120;
            until("the kid gone", new Callable<Boolean>() {
                public Boolean call() {
                    int mode = d.kidMode[0];
                    // While the kid waits and no one has turned angry yet, or while it walks off
                    // (mode 2), its timer is pulled to the current time, so each stage ends on the
                    // next frame instead of after a minute. Math.min only ever moves it earlier.
                    if (d.angryKids == 0 && mode == 1 || mode == 2) {
                        d.kidTimers[0] = Math.min(d.kidTimers[0], AlbeVio.accumulatedTime);
                    }
                    return d.angryKids == 1 && d.kidCount == 1 && mode == 0;
                }
            });
            // 120 less the 50 for the angry kid.
            assertEquals(70, d.score);
            assertEquals("70", GameScreen.scoreText);
            // With none left the next one comes at once, then one every 15 s.
            assertEquals(1, d.kidCount);
            assertTrue(d.nextSpawnTime - AlbeVio.accumulatedTime > 14000);
            until("a second kid", new Callable<Boolean>() {
                public Boolean call() {
                    if (d.kidCount == 2) {
                        return true;
                    }
                    // The clock is moved up to the spawn time, never back, so the second kid comes
                    // without a 15 s wait.
                    AlbeVio.accumulatedTime = (int) Math.max(AlbeVio.accumulatedTime, d.nextSpawnTime);
                    return false;
                }
            });
            // A nonzero bonusFlag is set here so that the later check, that a lost level clears it
            // to 0, means something.
            GameState.bonusFlag = 7;
            block(d);
            // The lane-end warning shows and runs.
            assertTrue(d.laneEffects[0].isVisible());
            assertEquals(0, d.laneEffects[0].stateBits & 2);
            // A lost career level ends on screen 18 and a won one on 17.
            untilScreen(18);
            assertTrue(d.messageCount > 0);
            assertEquals(70, GameState.currentScore);
            assertEquals(0, GameState.happyKids);
            assertEquals(1, GameState.angryKids);
            assertEquals(0, GameState.bonusFlag);
            // Retry: the same slot again, on the loading view until it is built.
            Emulator.key(-5);
            until("the slot again", new Callable<Boolean>() {
                public Boolean call() {
                    return GameState.gameScreen != d && GameState.gameScreen.state == 3;
                }
            });
            assertEquals(1, GameState.selectedSlot);
            assertEquals(0, AlbeVio.stateFlags & 4);
        }
    }

    @Test
    public void careerLevelLost() {
        Emulator.run(CareerLost.class);
    }

    static class EndlessOver extends Play {
        public void run() {
            final GameScreen d = start(false);
            assertFalse(GameState.careerMode);
            // Endless plays slot 31 with no delivery goal, no kids and a three-digit counter.
            assertEquals(31, GameState.selectedSlot);
            assertEquals(0, d.deliveriesNeeded);
            assertEquals("000", GameScreen.timeText);
            rollsIn(d);
            block(d);
            untilScreen(19);
            assertEquals(0, d.kidCount);
            assertEquals(d.score, GameState.currentScore);
            assertEquals(0, GameState.happyKids);
            assertEquals(0, GameState.angryKids);
            assertEquals(0, AlbeVio.stateFlags & 4);
        }
    }

    @Test
    public void endlessOver() {
        Emulator.run(EndlessOver.class);
    }

    static class PauseAndContinue extends Play {
        static int pixel() {
            synchronized (Resources.midlet) {
                // An empty cell of board B, bottom left.
                return Emulator.screen()[176 * 180 + 12];
            }
        }

        public void run() {
            final GameScreen d = start(false);
            until("the field", new Callable<Boolean>() {
                public Boolean call() {
                    // Waits until the pixel differs from the opaque colour built from 43775, that
                    // is, until the field is painted.
                    return pixel() != (0xFF000000 | 43775);
                }
            });
            final int field = pixel();
            // -7 pauses: screen 23 with state 4.
            Emulator.key(-7);
            untilScreen(23);
            assertEquals(4, d.state);
            Emulator.sleep(200);
            assertEquals(field, pixel());
            // Over 300 ms of pause, neither the game clock nor the front piece moves.
            int t = AlbeVio.accumulatedTime;
            int r = d.laneHeads[0].lanePos;
            Emulator.sleep(300);
            assertEquals(t, AlbeVio.accumulatedTime);
            assertEquals(r, d.laneHeads[0].lanePos);
            Emulator.key(-5);
            until("play again", new Callable<Boolean>() {
                public Boolean call() {
                    return AlbeVio.currentScene == d && d.state == 3;
                }
            });
            final int held = t;
            until("the clock going on", new Callable<Boolean>() {
                public Boolean call() {
                    return AlbeVio.accumulatedTime > held;
                }
            });
            // After the pause the clock goes on from where it stopped, so less than a second has
            // passed on it, not the time spent paused.
            assertTrue(AlbeVio.accumulatedTime < t + 1000);
            // Hidden, then shown again: the pause menu.
            Display display = Display.getDisplay(Emulator.midlet());
            Displayable view = display.getCurrent();
            // Replacing the game with another Displayable and bringing it back must land on the
            // pause menu.
            display.setCurrent(new Form(""));
            Emulator.sleep(200);
            display.setCurrent(view);
            untilScreen(23);
            assertEquals(4, d.state);
            // -2 and then -5 leave the pause menu for the main menu, screen 1, and must leave
            // timingReset cleared.
            Emulator.key(-2);
            Emulator.key(-5);
            untilScreen(1);
            assertFalse(AlbeVio.timingReset);
        }
    }

    @Test
    public void pauseAndContinue() {
        Emulator.run(PauseAndContinue.class);
    }

    static class MergeRules extends Play {
        public void run() {
            build(1, true);
            Item red = new Item(0, (byte) 0, 0, 0);
            Item red1 = new Item(0, (byte) 1, 0, 0);
            Item red2 = new Item(0, (byte) 2, 0, 0);
            Item blue = new Item(1, (byte) 1, 0, 0);
            Item joker = new Item(104, (byte) 3, 0, 0);
            Item bonus = new Item(107, (byte) 4, 0, 0);
            Item slow = new Item(101, (byte) -1, 0, 0);
            Item slow2 = new Item(101, (byte) 64, 0, 0);
            Item part = new Item(103, (byte) 0, 0, 0);
            // Same colour; 104 with a colour either way; 103, 105 and 106 with anything.
            assertTrue(red.canMerge(red1));
            assertFalse(red.canMerge(blue));
            assertTrue(joker.canMerge(blue));
            assertTrue(blue.canMerge(joker));
            assertFalse(joker.canMerge(bonus));
            assertFalse(slow.canMerge(joker));
            assertFalse(bonus.canMerge(red));
            assertTrue(part.canMerge(slow));
            assertTrue(bonus.canMerge(part));
            // A coloured piece takes free parts only; a 101/102 half takes the other half.
            assertTrue(red.canAccept(red1.mask));
            assertFalse(red1.canAccept(blue.mask));
            assertTrue(slow.canAccept(slow2.mask));
            assertFalse(slow.canAccept(slow.mask));
            assertTrue(part.canAccept((byte) 0x3F));
            // Parts and masks join, the absorbed piece's cell is freed, depth is the larger plus one.
            Cell cell = red1.track;
            // The absorbed piece is placed on its cell first so the check below can see merge
            // empty it.
            cell.item = red1;
            red.merge(red1);
            assertNull(cell.item);
            assertEquals(2, red.state);
            assertEquals(3, red.mask);
            assertSame(red1.parts[1], red.parts[1]);
            assertEquals(1, red.maxDepth);
            red.depth = 2;
            red2.depth = 3;
            red2.maxDepth = 5;
            red.merge(red2);
            // max(2, 3) + 1 = 4, and maxDepth keeps red2's 5 as the larger.
            assertEquals(4, red.depth);
            assertEquals(5, red.maxDepth);
            assertFalse(red.isFinished());
            // addPart fills the first free part; six parts finish a piece, two a 101/102.
            red.addPart();
            assertEquals(0xF, red.mask);
            red.addPart();
            red.addPart();
            assertEquals(0x3F, red.mask);
            assertTrue(red.isFinished());
            slow.merge(slow2);
            assertTrue(slow.isFinished());
            // 104 takes the colour it meets, and gives its part to a coloured piece.
            joker.merge(blue);
            assertEquals(1, joker.type);
            assertEquals(0xA, joker.mask);
            Item joker2 = new Item(104, (byte) 5, 0, 0);
            Item blue2 = new Item(1, (byte) 0, 0, 0);
            // Parts 0 and 5 give 0x21.
            blue2.merge(joker2);
            assertEquals(1, blue2.type);
            assertEquals(0x21, blue2.mask);
            assertEquals(1, blue2.parts[5].frame);
            menu();
        }
    }

    @Test
    public void mergeRules() {
        Emulator.run(MergeRules.class);
    }

    static class Specials extends Play {
        static Item convert(Item it, int type, int mask) {
            it.type = type;
            it.mask = (byte) mask;
            return it;
        }

        public void run() {
            // A record's switches enable specials and its bonus; pickups take the bonus frame.
            GameScreen d = build(10, true);
            assertEquals(2, d.specialCount);
            assertEquals(101, d.specialKinds[0]);
            assertEquals(102, d.specialKinds[1]);
            assertEquals(2, d.bonusMask);
            Item pickup = d.laneTails[0];
            // Walks forwards from the tail to the first bonus piece.
            while (pickup.type != 107) {
                pickup = pickup.next;
            }
            assertEquals(Item.ALT_IMAGE_IDS[pickup.slot], pickup.parts[pickup.slot].imageId);
            assertEquals(2, pickup.parts[pickup.slot].frame);
            d = build(1, true);
            Vector on = roll(d, 7);
            Item a = (Item) on.elementAt(0);
            // 103 adds a part to the piece that meets it, once.
            Item t = convert((Item) on.elementAt(1), 103, 1);
            press(d, a);
            press(d, t);
            assertEquals(2, a.state);
            assertFalse(singles(d).contains(t));
            assertNotSame(t, d.selectedItem);
            // A second select after the 103 merge leaves a at two parts, so the 103 works once
            // only.
            d.handleKey(SELECT, true, 0, 0);
            d.update();
            assertEquals(2, a.state);
            // Clears the held piece so the next press picks a up afresh.
            d.heldItem = null;
            // 104 takes the colour of the piece held onto it.
            Item j = convert((Item) on.elementAt(2), 104, ~a.mask & 0x3F);
            press(d, a);
            press(d, j);
            assertEquals(a.type, j.type);
            assertEquals(0x3F, j.mask);
            // 105 pulls into the held piece every piece of its colour that fits.
            Item g = (Item) on.elementAt(3);
            // The fifth piece becomes g's colour with the parts g lacks, so the 105 has a piece
            // that fits to pull in.
            convert((Item) on.elementAt(4), g.type, ~g.mask & 0x3F);
            Item f = convert((Item) on.elementAt(5), 105, 1);
            press(d, g);
            press(d, f);
            assertTrue(g.state > 1);
            on = singles(d);
            assertFalse(on.contains(f));
            for (int i = 0; i < on.size(); i++) {
                Item x = (Item) on.elementAt(i);
                // Any piece still of g's colour must overlap g's parts, so it could not have
                // fitted.
                assertTrue(x.type != g.type || (x.mask & g.mask) != 0);
            }
            // Two 102 halves roll the lanes back to the start.
            on = roll(d, 2);
            press(d, convert((Item) on.elementAt(0), 102, 0));
            press(d, convert((Item) on.elementAt(1), 102, 1));
            assertEquals(7, d.state);
            // 200 frames bound the roll-back, which must end in play with the board empty.
            for (int i = 0; i < 200 && d.state == 7; i++) {
                d.update();
            }
            assertEquals(3, d.state);
            assertEquals(0, singles(d).size());
            // Two 101 halves slow the lanes for 15 s.
            on = roll(d, 4);
            press(d, convert((Item) on.elementAt(0), 101, 0));
            press(d, convert((Item) on.elementAt(1), 101, 1));
            assertTrue(d.slowUntil > AlbeVio.accumulatedTime + 14000);
            d.update();
            // One frame applies the slow pace: 350 ms a step on lane 0.
            assertEquals(350, d.tickDelays[0]);
            // 106 removes every piece of the held piece's colour.
            Item h = (Item) on.elementAt(2);
            Item r = convert((Item) on.elementAt(3), 106, 1);
            press(d, h);
            press(d, r);
            on = singles(d);
            assertFalse(on.contains(r));
            for (int i = 0; i < on.size(); i++) {
                assertTrue(((Item) on.elementAt(i)).type != h.type);
            }
            menu();
        }
    }

    @Test
    public void specials() {
        Emulator.run(Specials.class);
    }

    static class Lanes extends Play {
        static void walk(GameScreen d, int lane, int[] cells, int end, boolean[] reversed) {
            Cell c = d.laneStarts[lane];
            assertTrue(c.isStart);
            for (int i = 0; i < cells.length; i++) {
                assertEquals(cells[i], c.index);
                assertEquals(reversed[i], c.reversed);
                assertEquals(i == cells.length - 1, c.isEnd);
                // Each cell's exit links back to it as its entry.
                assertSame(c, c.exitCell.entryCell);
                c = c.exitCell;
            }
            assertEquals(end, c.index);
        }

        public void run() {
            // Board G: starts > and <, corners both ways, ends W and E.
            GameScreen d = build(9, true);
            assertEquals(3, d.laneCount);
            boolean n = false;
            boolean y = true;
            walk(d, 0, new int[] {1, 2, 3, 4, 5, 11, 10, 9, 8, 7}, 6,
                    new boolean[] {n, n, n, n, n, y, y, y, y, y});
            walk(d, 1, new int[] {17, 16, 15, 14, 13, 12, 18, 19, 20, 21, 22}, 23,
                    new boolean[] {y, y, y, y, y, y, n, n, n, n, n});
            assertEquals(2, d.cells[17].type);
            assertEquals(31, d.laneLastIdx[2]);
            // A piece runs a reversed cell backwards, into the next one from its far side.
            Item it = new Item(0, (byte) 0, 100, 0);
            it.track = d.cells[10];
            it.pos = 20;
            assertTrue(it.step(5));
            assertEquals(15, it.pos);
            assertEquals(d.cells[10].posX + 15, it.x);
            // 2 - 5 runs past the start of reversed cell 10 into cell 9 at 24, and the piece moves
            // from cell 10's item to cell 9's.
            it.pos = 2;
            assertTrue(it.step(5));
            assertSame(d.cells[9], it.track);
            assertEquals(24, it.pos);
            assertSame(it, d.cells[9].item);
            assertNull(d.cells[10].item);
            // The roll-back runs the other way.
            it.fallBy(5);
            assertSame(d.cells[10], it.track);
            assertEquals(1, it.pos);
            // It cannot leave the end cell.
            it.track = d.cells[7];
            it.pos = 2;
            assertFalse(it.step(5));
            // Unreversed cells run forwards into the next cell's start.
            it.track = d.cells[4];
            // 26 + 5 passes the cell's end and goes on at 3 in cell 5.
            it.pos = 26;
            assertTrue(it.step(5));
            assertSame(d.cells[5], it.track);
            assertEquals(3, it.pos);
            // Pieces inserted among the new ones (specials) are linked both ways, so all are
            // moved from the lane heads and painted from the tails.
            for (int k = 0; k < 30; k++) {
                d = build(30, true);
                for (int lane = 0; lane < d.laneCount; lane++) {
                    int front = 0;
                    for (Item i = d.laneHeads[lane]; i != null; i = i.prev) {
                        front++;
                    }
                    int back = 0;
                    for (Item i = d.laneTails[lane]; i != null; i = i.next) {
                        back++;
                    }
                    assertEquals(front, back);
                }
            }
            menu();
        }
    }

    @Test
    public void lanes() {
        Emulator.run(Lanes.class);
    }

    static class EmptyLaneAndEndlessPace extends Play {
        static void call(GameScreen d, String name, Item arg) {
            try {
                // Private methods are reached by reflection, and a null argument selects the
                // overload without parameters.
                Method m = arg == null ? GameScreen.class.getDeclaredMethod(name)
                        : GameScreen.class.getDeclaredMethod(name, Item.class);
                m.setAccessible(true);
                m.invoke(d, arg == null ? new Object[0] : new Object[] {arg});
            } catch (InvocationTargetException e) {
                throw new AssertionError(e.getCause());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        public void run() {
            // A lane whose mask takes no part has no pieces: no special goes in, no merge walks it.
            GameScreen d = build(3, true);
            // Lane 0 is emptied and given mask 0xC0, which has no bit among the six parts: 0xC0 &
            // 0x3F = 0.
            d.laneHeads[0] = d.laneTails[0] = null;
            d.laneMasks[0] = (byte) 0xC0;
            // spawnItems must leave the lane empty, and mergeItem must get past it without
            // failing.
            call(d, "spawnItems", null);
            assertNull(d.laneTails[0]);
            call(d, "mergeItem", new Item(0, (byte) 0, 0, 0));
            // Endless after 157 deliveries: the lanes run at their fastest, 1 ms a step.
            d = build(31, false);
            roll(d, 3);
            // 157 deliveries put the pace at its top, levelProgress 99, the same value block()
            // sets.
            d.delivered = 157;
            call(d, "updateScoreText", null);
            assertEquals(99, d.levelProgress);
            for (int i = 0; i < 5; i++) {
                d.update();
            }
            menu();
        }
    }

    @Test
    public void emptyLaneAndEndlessPace() {
        Emulator.run(EmptyLaneAndEndlessPace.class);
    }

    static class StateStackAndEndScript extends Play {
        public void run() {
            GameScreen d = build(1, true);
            // Before the pause the stack holds 1, 2. Pausing from play makes it 2, 3, with state 4
            // and timingReset set.
            assertEquals(1, d.stateStack[0]);
            assertEquals(2, d.stateStack[1]);
            d.handleKey(PAUSE, true, 0, 0);
            assertEquals(4, d.state);
            assertEquals(2, d.stateStack[0]);
            assertEquals(3, d.stateStack[1]);
            assertTrue(AlbeVio.timingReset);
            d.resume();
            assertEquals(3, d.state);
            assertEquals(0, d.stackTop);
            assertFalse(AlbeVio.timingReset);
            // A pause during the roll-back returns to it, and the roll-back returns to play.
            Vector on = roll(d, 2);
            press(d, Specials.convert((Item) on.elementAt(0), 102, 0));
            press(d, Specials.convert((Item) on.elementAt(1), 102, 1));
            assertEquals(7, d.state);
            // A pause taken during the roll-back keeps 7 beneath it, and resume returns to 7.
            d.handleKey(PAUSE, true, 0, 0);
            assertEquals(7, d.stateStack[1]);
            d.resume();
            assertEquals(7, d.state);
            for (int i = 0; i < 200 && d.state == 7; i++) {
                d.update();
            }
            assertEquals(3, d.state);
            assertTrue(GameState.playing);
            // A delivered bonus piece gives the bonus to a won level; 1, 3, # wins at once.
            Item b = (Item) roll(d, 2).elementAt(0);
            // A finished bonus piece is type 107, delivered state 6, with all six parts; with
            // bonusMask 2, the next frame records it.
            b.type = 107;
            b.state = 6;
            b.mask = 0x3F;
            d.bonusMask = 2;
            d.update();
            assertTrue(d.bonusCollected);
            d.score = 300;
            d.angryKids = 2;
            d.happyKids = 1;
            // These keys end the level at once in state 5. The next frame starts the roll-back,
            // state 7, which leads back to 5.
            d.handleKey(32, true, 0, 0);
            d.handleKey(128, true, 0, 0);
            d.handleKey(0x8000, true, 0, 0);
            assertEquals(5, d.state);
            d.update();
            assertEquals(7, d.state);
            for (int i = 0; i < 200 && d.state != 5; i++) {
                d.update();
            }
            // A second from the roll-back's start before the score is taken.
            for (int i = 0; i < 5; i++) {
                d.update();
            }
            assertEquals(1, d.scriptStep);
            for (int i = 0; i < 20 && AlbeVio.rootScene != GameState.gameCanvas; i++) {
                // Each frame the clock is moved up to saveDelayUntil, never back, so the save
                // delay passes. The loop stops once the root scene is the menu canvas, or after 20
                // frames.
                AlbeVio.accumulatedTime = (int) Math.max(AlbeVio.accumulatedTime, d.saveDelayUntil);
                d.update();
            }
            assertEquals(17, screen());
            assertEquals(300, GameState.currentScore);
            assertEquals(1, GameState.happyKids);
            assertEquals(2, GameState.angryKids);
            // The bonus and the badge take the level's bonusMask, 2.
            assertEquals(2, GameState.bonusFlag);
            assertEquals(2, GameState.badgeFlags);
            menu();
        }
    }

    @Test
    public void stateStackAndEndScript() {
        Emulator.run(StateStackAndEndScript.class);
    }
}
