package com.drarano.mydlinkbase.media;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * A fixed pool of frames passed between a reader and a player: the reader takes free frames and
 * queues them filled, the player takes filled ones and gives them back free. Dequeues wait at most
 * a short while and return null when none is ready.
 */
public class MediaFrameHolder {
	private static final int DEFAULT_COUNT = 30;
	private static final int DEFAULT_SIZE = 64 * 1024;
	private final ArrayBlockingQueue<MediaFrame> free;
	private final ArrayBlockingQueue<MediaFrame> filled;

	public MediaFrameHolder() {
		this(DEFAULT_COUNT, DEFAULT_SIZE);
	}

	public MediaFrameHolder(int count, int frameSize) {
		free = new ArrayBlockingQueue<MediaFrame>(count);
		filled = new ArrayBlockingQueue<MediaFrame>(count);
		for (int i = 0; i < count; i++) {
			free.add(new MediaFrame(frameSize));
		}
	}

	public MediaFrame dequeue_free() {
		return poll(free);
	}

	public MediaFrame dequeue_filled() {
		return poll(filled);
	}

	public void queue_free(MediaFrame frame) {
		frame.clean();
		free.offer(frame);
	}

	public void queue_filled(MediaFrame frame) {
		filled.offer(frame);
	}

	private static MediaFrame poll(ArrayBlockingQueue<MediaFrame> q) {
		try {
			return q.poll(20, java.util.concurrent.TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}
}
