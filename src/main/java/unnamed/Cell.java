package unnamed;

/**
 * One 28x28 square of the 6 x 6 board. Track cells (types 1 to 6) link into lanes through
 * entryCell and exitCell, and hold the piece on them in item.
 */
public final class Cell {
    public int index;
    public int type;
    public Sprite sprite;
    public Item item;
    public boolean isStart;
    public boolean isEnd;
    // The lane runs against the path's own direction.
    public boolean reversed;
    public Cell entryCell;
    public Cell exitCell;
    public int posX;
    public int posY;
    public int direction;
    public int size = 28;

    // Exit side of each track type (0 down, 1 up, 2 left, 3 right), unreversed and reversed.
    private static final int[] EXITS = {0, 3, 3, 0, 3, 1};
    /**
     * With EXITS, indexed by type - 1. Example: type 3 leaves right (3), and down (0) when
     * reversed.
     */
    private static final int[] REVERSED_EXITS = {1, 2, 0, 2, 1, 2};

    /**
     * Per track type 1 to 6, 28 x,y pairs inside the cell: 1 top to bottom, 2 left to right, 3
     * bottom to right, 4 left to bottom, 5 top to right, 6 left to top. Corners are quarter
     * circles of radius 14 round the cell corner they cut.
     */
    public static int[] offsets = new int[6 * 28 * 2];

    static {
        // corner centre x, y and the start and end angle in quarter turns
        int[] arcs = {28, 28, 2, 3, 0, 28, -1, 0, 28, 0, 2, 1, 0, 0, 1, 0};
        for (int i = 0; i < 28; i++) {
            // Sample centres, so the straight pieces get positions 0 to 27, one per pixel.
            double f = (i + 0.5) / 28;
            offsets[i << 1] = 14;
            offsets[(i << 1) + 1] = (int) (f * 28);
            offsets[56 + (i << 1)] = (int) (f * 28);
            offsets[57 + (i << 1)] = 14;
            for (int t = 0; t < 4; t++) {
                // Example: type 3 runs from angle π to 3π/2 round (28,28), from (14,28) at the
                // bottom to (28,14) at the right.
                double angle = (arcs[t * 4 + 2] + f * (arcs[t * 4 + 3] - arcs[t * 4 + 2])) * Math.PI / 2;
                // Rounded to the nearest pixel.
                offsets[(t + 2) * 56 + (i << 1)] = arcs[t * 4] + (int) Math.floor(14 * Math.cos(angle) + 0.5);
                offsets[(t + 2) * 56 + (i << 1) + 1] = arcs[t * 4 + 1] + (int) Math.floor(14 * Math.sin(angle) + 0.5);
            }
        }
    }

    public final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }

    public final void markStart() {
        isStart = true;
    }

    public final void markEnd() {
        isEnd = true;
    }

    public final void reverse() {
        reversed = true;
    }

    public final int computeDirection() {
        // -1 for anything but a track cell.
        if (type < 1 || type > 6) {
            return -1;
        }
        return reversed ? REVERSED_EXITS[type - 1] : EXITS[type - 1];
    }

    public final int getPatternStart() {
        // Start of this type's pairs in offsets: type 3 with size 28 gives 112. offsets is built
        // for 28 points per type.
        return (type - 1) * size * 2;
    }

    public final int getLength() {
        return size;
    }

    /**
     * Clears the cell for the next level. The sprite stays, so the board can still be painted
     * until the screen changes; buildLevel sets every cell's sprite again.
     */
    public final void reset() {
        type = 0;
        item = null;
        isStart = false;
        isEnd = false;
        reversed = false;
        entryCell = null;
        exitCell = null;
        direction = 0;
    }
}
