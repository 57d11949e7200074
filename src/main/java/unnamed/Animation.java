package unnamed;

/**
 * Numbered int values and object slots. A frame sequence keeps its int[] of duration and frame
 * pairs in object 0.
 */
public class Animation {
    private final int[] values;
    private final Object[] objects;

    /**
     * Sizes are fixed here; indexes outside them throw.
     */
    public Animation(int valueCount, int objectCount) {
        values = new int[valueCount];
        objects = new Object[objectCount];
    }

    public final int getValue(int index) {
        return values[index];
    }

    public final void setValue(int index, int value) {
        values[index] = value;
    }

    public final void addValue(int index, int amount) {
        values[index] += amount;
    }

    public final Object getObject(int index) {
        return objects[index];
    }

    public final void setObject(int index, Object value) {
        objects[index] = value;
    }

    /**
     * 1 for a sequence packed in the data chunks at the pointer in value 0, 0 for an int[] in
     * object 0.
     */
    public final int getType() {
        // Type 1 also covers an empty object array and an object 0 that is not an int[].
        return (objects.length > 0 && objects[0] instanceof int[]) ? 0 : 1;
    }
}
