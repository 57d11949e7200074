package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import AlbeVio.AlbeVio;

/** AlbeVio's key input, event queue, frame timing, scene switch and render. */
public class InputTest {
    /** A scene that maps '5' to select and '#' to a bit not forwarded, and logs its keys. */
    static class RecordingScene implements Scene {
        StringBuffer log = new StringBuffer();
        int updates;
        boolean broken;

        public void onPause() {
        }

        public void resume() {
        }

        public int mapKey(int code) {
            return code == 512 ? 0x10000 : code == 32768 ? 131072 : code;
        }

        public void handleKey(int key, boolean pressed, int axisY, int axisX) {
            log.append(key + (pressed ? "+" : "-") + axisY + "," + axisX + " ");
        }

        public void update() {
            updates++;
        }

        public void paint(Graphics g) {
            if (broken) {
                throw new IllegalStateException();
            }
        }
    }

    static class Keys implements Runnable {
        public void run() {
            LibraryTest.Held.game();
            Scene menus = AlbeVio.rootScene;
            final RecordingScene s = new RecordingScene();
            try {
                // Keys from the device reach the root scene on the next frame.
                AlbeVio.rootScene = s;
                int[] keys = {-1, 53, -7};
                String[] log = {"1+-1,0 1-0,0 ", "65536+0,0 65536-0,0 ",
                    "4194304+0,0 4194304-0,0 "};
                String all = "";
                for (int i = 0; i < keys.length; i++) {
                    Emulator.key(keys[i]);
                    final String want = all += log[i];
                    Emulator.waitFor(want, new Callable<Boolean>() {
                        public Boolean call() {
                            return s.log.toString().equals(want);
                        }
                    });
                }
            } finally {
                AlbeVio.rootScene = menus;
            }
        }
    }

    @Test
    public void deviceKeysReachTheScene() {
        Emulator.run(Keys.class);
    }

    static class Queue extends LibraryTest.Held {
        void test() {
            AlbeVio m = (AlbeVio) Resources.midlet;
            RecordingScene s = new RecordingScene();
            AlbeVio.rootScene = s;
            AlbeVio.currentScene = s;
            // Device key codes to key bits; unknown keys give 0; releases have no high bit.
            int[] codes = {48, 53, 57, 42, 35, -1, -2, -3, -4, -5, -6, -7, -8, 100};
            int[] bits = {16, 512, 8192, 16384, 32768, 1, 2, 4, 8, 65536, 2097152, 4194304,
                8388608, 0};
            AlbeVio.fireKeyCode = -8;
            for (int i = 0; i < codes.length; i++) {
                m.onKeyPressed(codes[i]);
                assertEquals(0x80000000 | bits[i], AlbeVio.eventQueue[i]);
            }
            AlbeVio.fireKeyCode = 0;
            m.onKeyReleased(-3);
            assertEquals(4, AlbeVio.eventQueue[codes.length]);
            for (int i = 0; i < 40; i++) {
                m.onKeyPressed(49);
            }
            assertEquals(30, AlbeVio.queueSize);
            // Opposite directions: releasing one keeps the axis while the other is held.
            AlbeVio.queueSize = 0;
            m.onKeyPressed(-3);
            m.onKeyPressed(-4);
            m.onKeyReleased(-3);
            m.onKeyReleased(-4);
            m.onKeyPressed(-1);
            m.onKeyPressed(-2);
            m.onKeyReleased(-2);
            m.onKeyReleased(-1);
            int[] more = {53, 35, 100, 49};
            for (int i = 0; i < more.length; i++) {
                m.onKeyPressed(more[i]);
            }
            AlbeVio.pressedKeys = 0;
            m.processEvents();
            assertEquals("4+0,-1 8+0,1 4-0,1 8-0,0 1+-1,0 2+1,0 2-1,0 1-0,0 65536+0,0 32+0,0 ",
                    s.log.toString());
            assertEquals(0, AlbeVio.queueSize);
            assertEquals(15 | 65536 | 131072 | 32, AlbeVio.pressedKeys);
            assertEquals(65536 | 131072 | 32, AlbeVio.heldKeys);
        }
    }

    @Test
    public void keyBitsQueueAndAxes() {
        Emulator.run(Queue.class);
    }

    static class Frames extends LibraryTest.Held {
        void test() {
            AlbeVio m = (AlbeVio) Resources.midlet;
            RecordingScene s = new RecordingScene();
            // The scene set as root takes over on the next update, which runs its frame.
            AlbeVio.rootScene = s;
            AlbeVio.lastTickTime = 0;
            m.update();
            assertSame(s, AlbeVio.currentScene);
            assertEquals(0, AlbeVio.frameDelta);
            // Frame time: the gap since the last frame, but 0 after a second or on reset.
            int time = AlbeVio.accumulatedTime;
            AlbeVio.lastTickTime = System.currentTimeMillis() - 100;
            m.update();
            assertTrue(AlbeVio.frameDelta >= 100 && AlbeVio.frameDelta < 1000);
            assertEquals(time + AlbeVio.frameDelta, AlbeVio.accumulatedTime);
            AlbeVio.lastTickTime = System.currentTimeMillis() - 1500;
            m.update();
            assertEquals(0, AlbeVio.frameDelta);
            AlbeVio.timingReset = true;
            AlbeVio.lastTickTime = System.currentTimeMillis() - 100;
            m.update();
            AlbeVio.timingReset = false;
            assertEquals(0, AlbeVio.frameDelta);
            assertEquals(4, s.updates);
            // Render clears the presses of the frame, even when the scene fails to paint.
            Graphics g = Image.createImage(176, 208).getGraphics();
            AlbeVio.pressedKeys = 9;
            m.render(g);
            assertEquals(0, AlbeVio.pressedKeys);
            s.broken = true;
            AlbeVio.pressedKeys = 9;
            m.render(g);
            assertEquals(0, AlbeVio.pressedKeys);
            assertEquals(4, AlbeVio.stateFlags & 4);
        }
    }

    @Test
    public void updateTimingSceneSwitchAndRender() {
        Emulator.run(Frames.class);
    }
}
