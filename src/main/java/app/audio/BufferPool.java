/*
 * Recycles a fixed set of RecordBuffers between a producer and a consumer through two fair bounded
 * queues. A producer calls acquire to take an empty buffer, fills it and passes it to offerReady.
 * A consumer calls takeReady and hands the buffer back through release, which clears it. Failures
 * come back as null or false rather than as exceptions.
 */
package app.audio;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class BufferPool {

    private int capacity;

    /**
     * Defaults to five buffers of 20 * 1024 = 20480 bytes each.
     */
    public BufferPool() {
        // prepare buffer pool
        capacity = 5;
        freeQueue = new ArrayBlockingQueue<>(capacity, true);
        readyQueue = new ArrayBlockingQueue<>(capacity, true);

        for (int i = 0; i < capacity; i++) {
            freeQueue.add(new RecordBuffer(
                    ByteBuffer.allocate(20 * 1024)));
        }
    }

    /**
     * Waits up to five seconds for a filled buffer and returns null on timeout or interruption.
     * The wait happens while holding this pool's monitor.
     */
    public synchronized RecordBuffer takeReady() {

        RecordBuffer buffer = null;

        try {
            buffer = (RecordBuffer) readyQueue.poll(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    /**
     * A five-nanosecond timeout makes this practically non-blocking, so null means no buffer is
     * free right now.
     */
    public RecordBuffer acquire() {
        RecordBuffer buffer = null;

        try {
            buffer = (RecordBuffer) freeQueue.poll(5, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    /**
     * add throws when the ready queue is full; that is caught and reported as false.
     */
    public boolean offerReady(RecordBuffer o) {
        boolean result = false;
        try {
            result = readyQueue.add(o);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public boolean release(RecordBuffer o) {
        o.reset();
        boolean result = false;
        try {
            result = freeQueue.add(o);;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public ArrayBlockingQueue freeQueue;

    private ArrayBlockingQueue readyQueue;

    public BufferPool(int cap, int sizeInByte) {
        this.capacity = cap;
        // prepare buffer pool
        freeQueue = new ArrayBlockingQueue<>(capacity, true);
        readyQueue = new ArrayBlockingQueue<>(capacity, true);

        for (int i = 0; i < capacity; i++) {
            freeQueue.add(new RecordBuffer(
                    ByteBuffer.allocate(sizeInByte)));
        }
    }
}
