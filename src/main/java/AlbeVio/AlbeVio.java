package AlbeVio;

import javax.microedition.lcdui.Graphics;

import unnamed.Draw;
import unnamed.FrameGroups;
import unnamed.GameCanvas;
import unnamed.GameState;
import unnamed.Resources;
import unnamed.Scene;

/**
 * Keeps the game loop, input queue and scene switching as static state, so everything here acts on
 * one running game.
 */
public class AlbeVio extends Resources implements FrameGroups {
    public static boolean showOutlines = false;
    public static boolean showBounds = false;

    public static long lastTickTime;
    public static int accumulatedTime;
    public static int frameDelta;
    public static boolean timingReset;
    public int keyMask;
    public static int heldKeys;
    public static int pressedKeys;
    public static int axisY;
    public static int axisX;
    public static int queueCapacity = 30;
    // Each entry holds a key mask; the high bit marks a press.
    public static int[] eventQueue;
    public static int queueSize;
    public static int fireKeyCode;
    public static Scene rootScene;
    public static Scene currentScene;
    public static int stateFlags;
    public static int loadFlags;

    /**
     * Bit 1 of loadFlags marks frame tables as loading. render() then moves it to bit 2, and
     * update() moves bit 2 to bit 4.
     */
    public final void initGame() {
        loadFlags |= 1;
        Draw.loadFrameTables();
        loadFlags |= 2;
        stateFlags = 0;
        eventQueue = new int[queueCapacity];
        GameCanvas canvas = new GameCanvas(1);
        GameState.gameCanvas = canvas;
        rootScene = canvas;
    }

    /**
     * Clears queued input and held directions first, so no key stays logically down after the
     * pause.
     */
    public final void pause() {
        queueSize = 0;
        pressedKeys = 0;
        heldKeys = 0;
        axisY = 0;
        axisX = 0;
        try {
            if ((stateFlags & 1) != 0) {
                // Clears bit 1 (the running flag). onPause only fires on a running-to-paused
                // change, so repeated pause calls are ignored.
                stateFlags &= -2;
                if (currentScene != null) {
                    currentScene.onPause();
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
            // Bit 4 records that some callback threw. The game keeps going rather than letting the
            // exception escape.
            stateFlags |= 4;
        }
    }

    public final void resume() {
        try {
            // onResume only fires when leaving the paused state, so a second resume is ignored.
            if ((stateFlags & 1) == 0) {
                stateFlags |= 1;
                if (currentScene != null) {
                    currentScene.resume();
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
            stateFlags |= 4;
        }
    }

    public final synchronized void onKeyPressed(int keyCode) {
        try {
            int mask = keyToMask(mapKeyCode(keyCode), keyCode);
            // When the queue already holds 30 events, further key events are dropped until
            // processEvents empties it.
            if (queueSize < queueCapacity) {
                eventQueue[queueSize++] = 0x80000000 | mask;
            }
        } catch (Throwable err) {
            err.printStackTrace();
            stateFlags |= 4;
        }
    }

    public final synchronized void onKeyReleased(int keyCode) {
        try {
            int type = 0;
            // A key with no game action only loses its action-based mask. Its release is still
            // queued from the key code.
            try {
                type = mapKeyCode(keyCode);
            } catch (IllegalArgumentException ignored) {
            }
            int mask = keyToMask(type, keyCode);
            if (queueSize < queueCapacity) {
                eventQueue[queueSize++] = mask;
            }
        } catch (Throwable err) {
            err.printStackTrace();
            stateFlags |= 4;
        }
    }

    /**
     * The current scene may remap a key. With no scene, the key passes through unchanged.
     */
    public static int translateKey(int keyCode) {
        if (currentScene != null) {
            return currentScene.mapKey(keyCode);
        }
        return keyCode;
    }

    public final synchronized void processEvents() {
        int i = 0;
        while (i < queueSize) {
            int raw;
            // Entries whose mask is 0 are skipped. These are keys that map to no bit.
            if ((raw = eventQueue[i] & 0x7fffffff) != 0) {
                boolean isDown = (eventQueue[i] & 0x80000000) != 0;
                int key = translateKey(raw);
                if (isDown) {
                    // pressedKeys collects presses made since the last render. render() clears it
                    // in its finally block.
                    pressedKeys |= key;
                    heldKeys |= key;
                } else {
                    heldKeys &= ~key;
                }
                // Masks 1, 2, 4 and 8 are the four directions. A direction mask combined with
                // other bits gets no axis update.
                if ((key & 0xf) != 0) {
                    if (isDown) {
                        switch (key & 0xf) {
                            case 1: axisY = -1; break;
                            case 2: axisY = 1; break;
                            case 4: axisX = -1; break;
                            case 8: axisX = 1; break;
                        }
                    } else {
                        switch (key & 0xf) {
                            // Releasing one direction only zeroes the axis if the opposite
                            // direction is not still held. For example, releasing left while right
                            // is held keeps axisX at its last value.
                            case 1: if ((heldKeys & 2) == 0) axisY = 0; break;
                            case 2: if ((heldKeys & 1) == 0) axisY = 0; break;
                            case 4: if ((heldKeys & 8) == 0) axisX = 0; break;
                            case 8: if ((heldKeys & 4) == 0) axisX = 0; break;
                        }
                    }
                    currentScene.handleKey(key, isDown, axisY, axisX);
                } else if ((key & keyMask) != 0) {
                    currentScene.handleKey(key, isDown, 0, 0);
                }
            }
            i++;
        }
        // Events are consumed in queue order and the whole batch is cleared at once. A key event
        // from the input thread waits until processing is done, so it lands in the next batch.
        queueSize = 0;
    }

    private static int keyToMask(int type, int keyCode) {
        // Digit keys '0' to '9' map to bits 4 to 13. For example, '5' (53) gives 1 << 9 = 512.
        if (keyCode >= 48 && keyCode <= 57) {
            return 1 << ((keyCode - 48) + 4);
        }
        if (keyCode == 42) {
            return 16384;
        }
        if (keyCode == 35) {
            return 32768;
        }
        if (keyCode == -1) {
            return 1;
        }
        if (keyCode == -2) {
            return 2;
        }
        if (keyCode == -3) {
            return 4;
        }
        if (keyCode == -4) {
            return 8;
        }
        if (keyCode == -6) {
            return 2097152;
        }
        if (keyCode == -7) {
            return 4194304;
        }
        // The fire key is checked after the fixed codes, so a fixed code always takes precedence
        // over it.
        if (keyCode == fireKeyCode) {
            return 8388608;
        }
        // Keys not matched by code fall back to their game action. Types 5 to 9 get bits 16 to 20.
        switch (type) {
            case 5: return 65536;
            case 6: return 131072;
            case 7: return 262144;
            case 8: return 524288;
            case 9: return 1048576;
            default: return 0;
        }
    }

    public final void update() {
        long now = System.currentTimeMillis();
        frameDelta = (int) (now - lastTickTime);
        // The first frame, a forced reset, or a gap over one second (such as after a suspend)
        // counts as zero elapsed time. This keeps animations from jumping.
        if (lastTickTime == 0 || timingReset || frameDelta > 1000) {
            frameDelta = 0;
        }
        accumulatedTime += frameDelta;
        lastTickTime = now;
        try {
            // Moves load state from bit 2 to bit 4, which render() consumes by resetting the clip.
            if (loadFlags != 0 && (loadFlags & 2) != 0) {
                loadFlags &= -3;
                loadFlags |= 4;
            }
            // Scene changes only take effect here, at the start of a tick, before any events are
            // dispatched.
            if (currentScene != rootScene) {
                currentScene = rootScene;
            }
            processEvents();
            currentScene.update();
            // Bit 8 of stateFlags asks the game to quit once this tick completes.
            if ((stateFlags & 8) != 0) {
                Resources.exitApp();
            }
        } catch (Throwable err) {
            err.printStackTrace();
            stateFlags |= 4;
        }
    }

    /**
     * Synchronized so that render calls do not overlap each other.
     */
    public final synchronized void render(Graphics graphics) {
        try {
            if (loadFlags != 0) {
                if ((loadFlags & 4) != 0) {
                    Draw.resetClip(graphics, Draw.clipRect);
                    loadFlags &= -5;
                }
                // The first render after initGame promotes load bit 1 to bit 2, which the next
                // update handles.
                if ((loadFlags & 1) != 0) {
                    loadFlags |= 2;
                    loadFlags &= -2;
                }
            }
            Draw.restoreClipState(graphics, Draw.clipRect);
            if (Draw.initialized) {
                Draw.applyClipState(graphics, Draw.clipRect, Draw.tempClip);
                Draw.initialized = false;
            }
            if (currentScene != null) {
                currentScene.paint(graphics);
            }
        } catch (Throwable err) {
            err.printStackTrace();
            stateFlags |= 4;
        } finally {
            // Runs even when drawing throws, so one-shot presses never carry over into the next
            // frame.
            pressedKeys = 0;
        }
    }


    public void setUp() {
        initDisplay();
        // Enables the non-direction key bits that processEvents forwards to the scene.
        keyMask = 31588351;
    }

    public void tearDown() {
        showGame();
    }
}
