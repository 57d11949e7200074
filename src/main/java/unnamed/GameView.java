package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas of the game. It hands paints and keys to the MIDlet, pauses and resumes
 * it as it is hidden and shown, and its own thread runs the frames until the MIDlet is destroyed.
 */
public final class GameView extends Canvas implements Runnable {
    private static final int FRAME_MILLIS = 45;

    private final Resources midlet;
    // Updates still to run after the canvas is hidden, so the scene can take its pause.
    volatile int settle;

    public GameView(Resources midlet) {
        this.midlet = midlet;
        setFullScreenMode(true);
        new Thread(this).start();
    }

    public void run() {
        while (!Resources.destroyed) {
            long start = System.currentTimeMillis();
            // Frames run only while the canvas is on screen, and for two updates after it is
            // hidden.
            if (settle > 0 && !isShown()) {
                settle--;
                midlet.update();
            } else if (isShown()) {
                midlet.update();
                repaint();
                serviceRepaints();
            }
            long elapsed = System.currentTimeMillis() - start;
            try {
                Thread.sleep(Math.max(5, FRAME_MILLIS - elapsed));
            } catch (InterruptedException e) {
            }
        }
    }

    protected void paint(Graphics g) {
        midlet.render(g);
    }

    protected void keyPressed(int keyCode) {
        midlet.onKeyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        midlet.onKeyReleased(keyCode);
    }

    protected void showNotify() {
        midlet.resume();
    }

    protected void hideNotify() {
        midlet.pause();
        settle = 2;
    }
}
