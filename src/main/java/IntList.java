// A growable list of ints; set and insert take the value first, then the index.
public final class IntList {
    /**
     * Number of slots in use; data is usually longer than this.
     */
    public int size;
    private int[] data;
    private int increment;

    public IntList() {
        this(10, 0);
    }

    public IntList(int capacity) {
        this(capacity, 0);
    }

    public IntList(int capacity, int increment) {
        data = new int[Math.max(capacity, 1)];
        this.increment = increment;
    }

    private void grow() {
        if (size == data.length) {
            // Growth adds increment slots, or doubles the array when increment is 0: capacity 10
            // becomes 20, or 15 with an increment of 5. Capacity is at least 1, so doubling never
            // stays at zero.
            int[] bigger = new int[data.length + (increment > 0 ? increment : data.length)];
            System.arraycopy(data, 0, bigger, 0, size);
            data = bigger;
        }
    }

    public final void add(int value) {
        grow();
        data[size++] = value;
    }

    public final int get(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        return data[index];
    }

    public final void set(int value, int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        data[index] = value;
    }

    public final void insert(int value, int index) {
        if (index < 0 || index > size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        grow();
        // Shifts the tail one place right; an index equal to size appends.
        System.arraycopy(data, index, data, index + 1, size - index);
        data[index] = value;
        size++;
    }

    public final void removeAt(int index) {
        if (index < 0 || index >= size) {
            throw new ArrayIndexOutOfBoundsException(index);
        }
        // Shifts the tail one place left; the old last slot keeps its value but lies beyond size.
        System.arraycopy(data, index + 1, data, index, size - index - 1);
        size--;
    }

    public final int first() {
        return get(0);
    }

    public final int last() {
        return get(size - 1);
    }

    public final void clear() {
        // Keeps the array, so capacity is reused.
        size = 0;
    }
}
