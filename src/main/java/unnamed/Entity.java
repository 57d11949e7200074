package unnamed;

/**
 * Base of everything placed on the screen: its flags, position and size. Bit 0x1 of flags makes it
 * visible.
 */
public class Entity {
    public int flags;
    public int x;
    public int y;
    public int width;
    public int height;

    public final void setVisible(boolean visible) {
        // Only bit 0x1 changes; other flag bits keep their values.
        if (visible) {
            flags |= 0x1;
        } else {
            flags &= ~0x1;
        }
    }

    public final boolean isVisible() {
        return (flags & 0x1) != 0;
    }
}
