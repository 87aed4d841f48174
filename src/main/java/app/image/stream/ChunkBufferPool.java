/*
 * Pools ten 20 KiB ChunkBuffers that cycle between two fair queues of capacity ten. Producers take
 * idle buffers, fill them and offer them as ready. Consumers take ready buffers and recycle them,
 * which resets them and returns them to idle. drainReady moves everything still ready back to
 * idle.
 */
package app.image.stream;

import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class ChunkBufferPool {

    private int poolSize = 10;
    /**
     * Starts full with all ten buffers; the ready queue starts empty.
     */
    public ArrayBlockingQueue idleBuffers = new ArrayBlockingQueue<>(poolSize,true);
    private ArrayBlockingQueue readyBuffers = new ArrayBlockingQueue(poolSize,true);

    /**
     * Create a new pool
     *
     */
    public ChunkBufferPool() {
        for(int i = 0; i < poolSize; i++) {
            this.idleBuffers.add(new ChunkBuffer(ByteBuffer.allocate(20 * 1024)));
        }
    }

    public synchronized ChunkBuffer takeReady() throws InterruptedException {
        // Waits up to five seconds for a ready buffer and returns null on timeout.
        return (ChunkBuffer) this.readyBuffers.poll(5, TimeUnit.SECONDS);
    }

    public ChunkBuffer takeIdle() throws InterruptedException {
        // Waits only five nanoseconds, so in practice it returns null at once when no idle buffer
        // is free.
        return (ChunkBuffer) idleBuffers.poll(5, TimeUnit.NANOSECONDS);
    }

    public int readyCount() {
        if(readyBuffers != null) {
            return readyBuffers.size();
        }
        return 0;
    }

    public boolean offerReady(ChunkBuffer buffer) {
        try {
            // add throws when the queue is already full; the exception is printed and false is
            // returned.
            return readyBuffers.add(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean recycle(ChunkBuffer buffer) {
        if(buffer == null) {
            return false;
        }

        // Reset rewinds the position so the next user starts writing at index 0.
        buffer.reset();
        try {
            return idleBuffers.add(buffer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void drainReady() {
        ChunkBuffer buffer = null;
        // Stops at the first null, which comes after a five-second wait on an empty ready queue or
        // after an interrupt.
        do {
            try {
                buffer = takeReady();
            } catch (InterruptedException e) {
                buffer = null;
                e.printStackTrace();
            }
            if(buffer != null) {
                recycle(buffer);
            }
        } while(buffer != null);
    }
}
