package unnamed;

import AlbeVio.AlbeVio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws one frame of a horizontal strip image and can step through timed frame sequences.
 */
public final class Sprite extends Entity {
    public static boolean animationsFrozen;
    public static int[] clipRect = new int[6];

    public int imageId;
    public int frameCount;
    public int scrollX;
    public int scrollY;
    public int viewWidth;
    public int viewHeight;
    public int frame;
    public Animation sequence;
    public int frameTime;
    public int sequenceIndex;
    public int stateBits;
    public int offsetX;
    public int offsetY;

    public Sprite(int imageId) {
        loadFrameData(imageId);
    }

    public Sprite() {
    }

    private void loadFrameData(int imageId) {
        this.imageId = imageId;
        super.flags |= 0x2;
        // Image ids start at 16, and each has 4 entries in frameTable. For example, id 17 reads
        // index 4.
        this.frameCount = Draw.frameTable[(imageId - 15 - 1) << 2];
        // The strip width divided by the frame count gives the width of one frame.
        int frameWidth = Draw.frameWidth(imageId) / this.frameCount;
        int frameHeight = Draw.frameHeight(imageId);
        super.width = frameWidth;
        super.height = frameHeight;
        super.flags |= 0x1;
        applyFrame(0);
    }

    public final void moveBy(int dx, int dy) {
        // Changes the offset while keeping the screen position fixed. x shifts by however much the
        // offset shrank.
        int deltaX = this.offsetX - dx;
        int deltaY = this.offsetY - dy;
        this.offsetX = dx;
        this.offsetY = dy;
        super.x += deltaX;
        super.y += deltaY;
    }

    public final void setPosition(int absX, int absY) {
        int deltaX = absX - this.offsetX;
        int deltaY = absY - this.offsetY;
        // x and y are stored without the offset, so getScreenX returns absX.
        super.x = deltaX;
        super.y = deltaY;
    }

    public final int getScreenX() {
        return super.x + this.offsetX;
    }

    public final int getScreenY() {
        return super.y + this.offsetY;
    }

    public final int getWidth() {
        return super.width;
    }

    public final int getHeight() {
        return super.height;
    }

    public final void setFrame(int frame) {
        if (frame != this.frame) {
            applyFrame(frame);
        }
    }

    private final void applyFrame(int frame) {
        this.frame = frame;
        if (this.frame != -1) {
            // Frames are laid side by side. For example, frame 3 of a 16-pixel-wide sprite starts
            // at x = 48.
            this.scrollX = super.width * frame;
            this.scrollY = 0;
            this.viewWidth = super.width;
            this.viewHeight = super.height;
        }
    }

    public static Animation createSequence(int[] data) {
        Animation animation = new Animation(0, 1);
        animation.setObject(0, data);
        return animation;
    }

    public final void setSequence(Animation sequence, int flags) {
        // Bit 1 means looping, bit 2 means paused and bit 4 means finished. Bits 1 and 2 come from
        // flags 0x2 and 0x4.
        this.stateBits &= -4;
        if ((flags & 0x2) != 0) {
            this.stateBits |= 1;
        }
        if ((flags & 0x4) != 0) {
            this.stateBits |= 2;
        }
        this.sequence = sequence;
        resetAnimation();
    }

    public final void resetAnimation() {
        this.frameTime = 0;
        this.sequenceIndex = 0;
        this.stateBits &= -5;
    }

    public final void pauseAnimation() {
        this.stateBits |= 2;
    }

    public final void resumeAnimation() {
        this.stateBits &= -3;
    }

    // Advances to the next frame of the animation once its duration has elapsed
    private final void advanceFrame() {
        int frameIdx;
        int ticks;
        boolean isLast;
        boolean isRawData = (this.sequence.getType() == 1);
        if (isRawData) {
            // Raw entries are 16-bit pairs of duration then frame. A duration of 0xFFFF in the
            // next entry marks the last one.
            int ptr = this.sequence.getValue(0) + (this.sequenceIndex << 1);
            setFrame(Draw.readShortAt(ptr + 2));
            ticks = Draw.readCharAt(ptr);
            isLast = Draw.readCharAt(ptr + 4) == 0xFFFF;
        } else {
            int[] data = (int[]) this.sequence.getObject(0);
            frameIdx = this.sequenceIndex;
            setFrame(data[frameIdx + 1]);
            ticks = data[frameIdx];
            // Int data alternates duration and frame. The last pair is the one that starts at
            // length - 2.
            isLast = (data.length - this.sequenceIndex) == 2;
        }
        if (this.frameTime >= ticks) {
            if (isLast) {
                if ((this.stateBits & 1) != 0) {
                    this.sequenceIndex = 0;
                    // Looping carries the overshoot into the first frame, so timing does not
                    // drift.
                    this.frameTime -= ticks;
                    return;
                } else {
                    this.stateBits |= 4;
                    return;
                }
            }
            this.sequenceIndex += 2;
        }
        // Time is added after the check, so each frame shows for at least one tick.
        this.frameTime += AlbeVio.frameDelta;
    }

    public final boolean isFrameComplete() {
        boolean isRawData = (this.sequence.getType() == 1);
        int ticks;
        boolean done;
        if (isRawData) {
            int ptr = this.sequence.getValue(0) + (this.sequenceIndex << 1);
            ticks = Draw.readCharAt(ptr);
            done = Draw.readCharAt(ptr + 4) == 0xFFFF;
        } else {
            int[] data = (int[]) this.sequence.getObject(0);
            int frameIdx = this.sequenceIndex;
            ticks = data[frameIdx];
            done = (data.length - this.sequenceIndex) == 2;
        }
        return this.frameTime >= ticks && done;
    }

    public final void paint(Graphics g, int[] clip) {
        int clipX;
        int clipY;
        int clipW;
        int clipH;
        int screenX;
        int screenY;
        if ((super.flags & 0x1) != 0) {
            // A paused sprite, or all sprites while animations are frozen, keeps its current
            // frame.
            if (this.sequence != null && (this.stateBits & 2) == 0 && !animationsFrozen) {
                advanceFrame();
            }
            clipX = clip[0];
            clipY = clip[1];
            clipW = clip[2];
            clipH = clip[3];
            if (super.x + super.width < clipX || super.y + super.height < clipY
                    || super.x >= clipX + clipW || super.y >= clipY + clipH) {
                return;
            }
            if ((super.flags & 0x2) != 0) {
                // The caller's clip is saved before narrowing, then restored afterwards.
                Draw.copyClip(clipRect, clip);
            }
            if (this.frame != -1) {
                if ((super.flags & 0x2) != 0) {
                    int left = super.x;
                    int top = super.y;
                    Draw.clipToRect(g, clip, left, top, this.viewWidth, this.viewHeight);
                }
                Image image = Draw.loadFrame(this.imageId);
                if (image != null) {
                    // The whole strip is drawn shifted left, so only the current frame falls
                    // inside the clip.
                    screenX = super.x - this.scrollX;
                    screenY = super.y - this.scrollY;
                    g.drawImage(image, screenX, screenY, 20);
                }
            }
            if ((super.flags & 0x2) != 0) {
                Draw.applyClipState(g, clip, clipRect);
            }
        }
    }
}
