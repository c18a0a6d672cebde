package model;

/**
 * The payload of a reply that arrives over several frames, filled in order until it reaches its
 * capacity.
 */
public class PendingCommand {

    public int[] values = new int[0];
    public int capacity;
    public int filled;

    public void setCapacity(int capacity) {
        this.capacity = capacity;
        values = new int[capacity];
    }

    /**
     * Copies data in at offset; throws ArrayIndexOutOfBoundsException past the capacity.
     */
    public void write(int offset, int[] data) {
        System.arraycopy(data, 0, values, offset, data.length);
        filled = offset + data.length;
    }
}
