package audiorec.com.audiorecengine.recorder;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * A growable byte FIFO between the reader and writer threads. Live bytes always occupy
 * [readPosition, readPosition + count), and all buffer access is guarded by lock.
 */
public class Pipe {

    private Object lock = new Object();

    private int capacity;

    private volatile int readPosition;
    private int resizeCount;

    private byte[] buffer;

    /**
     * The total number of bytes available for read.
     */
    private volatile int count;

    /**
     * Creates a new pipe with specified initial capacity.
     *
     * @param capacity The initial capacity of the internal buffer.
     */
    public Pipe(int capacity) {
        this.capacity = capacity;
        reallocate();
    }

    /**
     * Creates a new pipe with default capacity.
     */
    public Pipe() {
        this(100);
    }

    /**
     * Writes the given data to this pipe.
     *
     * @param src  The source array.
     * @param ofs  The offset in the source buffer.
     * @param nlen The number of bytes to write.
     */
    public void write(byte[] src, int ofs, int nlen) {
        // A null source, a negative offset or a length of 0 or less is ignored without error.
        if (src != null && ofs >= 0 && nlen > 0) {
            synchronized (lock) {
                int writePosition = readPosition + count; // map position
                // Grows when the write would pass the array end. For example, 12000 held plus 2048
                // written at capacity 12288 needs 14048, so capacity doubles to 24576.
                if (writePosition + nlen > buffer.length) {
                    // not enough space, reallocate the buffer
                    grow(writePosition + nlen);
                    writePosition = readPosition + count; // remap position
                }
                try {
                    // copy data into buffer
                    System.arraycopy(src, ofs, buffer, writePosition, nlen);
                } catch (Exception e) {
                    Crashlytics.logException(e);
                    Log.e("Pipe.java", e.getMessage(), e);
                }
                count += nlen;
            }
        }
    }

    /**
     * Reads all of the available data in the pipe to the specified buffer.
     *
     * @param target The target buffer.
     * @return the number of bytes read.
     */
    public int readAll(byte[] target) {
        return read(target, 0, target.length);
    }

    /**
     * Reads the specified amount of bytes from this pipe.
     *
     * @param target  The target array.
     * @param ofs     The offset in the target buffer.
     * @param maxLen The maximum number of bytes to read.
     * @return The number of bytes transfered.
     */
    public int read(byte[] target, int ofs, int maxLen) {
        // Returns 0 when empty. Leftover bytes are shifted to index 0 after each read, which costs
        // time linear in the remaining count.
        synchronized (lock) {
            if (maxLen > count) {
                maxLen = count; // read only what is available
            }
            // copy data to target buffer
            System.arraycopy(buffer, readPosition, target, ofs, maxLen);
            if (maxLen > 0) { // if bytes were read move read position
                count -= maxLen;
                // move position at the new begining
                readPosition += maxLen;
                int writePos = readPosition + count;
                // move data at the begining of the buffer
                for (int i = readPosition; i < writePos; i++) {
                    buffer[i - readPosition] = buffer[i];
                }
                readPosition = 0;
            }
            return maxLen;
        }
    }

    /**
     * Returns <code>true</code>, if there is at least the specified amount
     * of bytes left to read.
     *
     * @param amount The amount of bytes that need to be available.
     *
     * @return <code>true</code>, if there is at least the specified amount
     *     of bytes left to read; otherwise <code>false</code>.
     */
    public boolean hasAtLeast(int amount) {
        // Reads the volatile count without locking, so the result may already be stale.
        return count >= amount;
    }

    /**
     * Doubles the capacity, or jumps straight to newLength when doubling is not enough.
     */
    private void grow(int newLength) {
        capacity *= 2; // grow data
        if (capacity < newLength) {
            // data overflows current capacity
            capacity = newLength;
        }
        reallocate();
    }

    /**
     * Reallocates the internal buffer. If an internal buffer exist, the data
     * will be copied to the new buffer, otherwise a new buffer is created.
     */
    private void reallocate() {
        // The constructor takes the first branch. Later calls count as resizes and keep the live
        // bytes at index 0.
        if (buffer != null && buffer.length > 0) {
            resizeCount ++;
            byte[] tmp = new byte[count];
            System.arraycopy(buffer, readPosition, tmp, 0, count);
            buffer = new byte[capacity];
            System.arraycopy(tmp, 0, buffer, 0, tmp.length);
            readPosition = 0;
        }else{
            buffer = new byte[capacity];
        }
    }

    public int getResizeCount() {
        return resizeCount;
    }
}
