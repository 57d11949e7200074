package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A scene that AlbeVio drives: it gets the pause and resume calls, maps and receives keys, and is
 * updated and painted once a frame.
 */
public interface Scene {

    public void onPause();

    public void resume();

    public int mapKey(int flags);

    public void handleKey(int keyCode, boolean pressed, int axisY, int axisX);

    public void update();

    public void paint(Graphics g);
}
