/*
 * Reads the camera stream one byte at a time and cuts it into frames taken from the holder's free
 * pool, queueing each finished frame as filled for the play thread. Which splitter runs is fixed
 * when run starts, from the camera's video parser type. When the pool has no free frame, bytes are
 * dropped until the next frame start. setState(false) ends the loop at the next byte read, and a
 * stream error is reported as a video time-out only while the thread is still meant to run.
 */
package com.drarano.mydlinkbase.media;

import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;

import java.io.IOException;
import java.io.InputStream;

/**
 * Splits a camera's video stream into frames for the play thread: JPEG pictures (FF D8 .. FF D9)
 * of an MJPEG stream, or the NAL units (00 00 00 01 ..) of an H.264 stream.
 */
public class VideoParseThread extends Thread {
	protected InputStream mStream;
	protected AVPlayer.PlayerListener mListener;
	protected AdvancedDevice camera;
	protected MediaFrameHolder frameHolder;
	protected volatile boolean mRun = true;

	public VideoParseThread(InputStream stream, AVPlayer.PlayerListener listener, AdvancedDevice camera, MediaFrameHolder holder) {
		// Buffered because run reads single bytes.
		this.mStream = new java.io.BufferedInputStream(stream);
		this.mListener = listener;
		this.camera = camera;
		this.frameHolder = holder;
	}

	public void setListener(AVPlayer.PlayerListener listener) {
		mListener = listener;
	}

	public void setState(boolean run) {
		mRun = run;
		interrupt();
	}

	/**
	 * Streams of these parser types are split as H.264, and any other type is split as MJPEG.
	 */
	protected static boolean isH264(int parserType) {
		return parserType == 3 || parserType == 5 || parserType == 8 || parserType == 10 || parserType == 160;
	}

	@Override
	public void run() {
		boolean h264 = isH264(camera.get_videoParserType());
		MediaFrame frame = null;
		int prev = -1, state = 0;
		try {
			for (int c; mRun && (c = mStream.read()) >= 0; ) {
				if (h264) {
					// state counts zero bytes, capped at three, becomes 4 on a 1 after three
					// zeros, and resets on any other byte; for example, 00 00 00 01 steps through
					// 1, 2, 3, 4.
					state = c == 0 ? Math.min(state + 1, 3) : (c == 1 && state == 3 ? 4 : 0);
					if (state == 4) {
						// The three zeros of this start code were already appended, so the
						// finished frame ends in them and deliver trims 3; a length above 3 means
						// the frame holds more than those zeros.
						if (frame != null && frame.getlength() > 3) {
							deliver(frame, 3);
						}
						frame = take();
						if (frame != null) frame.append(new byte[] { 0, 0, 0, 1 }, 0, 4);
						state = 0;
						continue;
					}
					if (frame != null) frame.append(new byte[] { (byte) c }, 0, 1);
				} else {
					if (prev == 0xFF && c == 0xD8) {
						frame = take();
						if (frame != null) frame.append(new byte[] { (byte) 0xFF, (byte) 0xD8 }, 0, 2);
					} else if (frame != null) {
						frame.append(new byte[] { (byte) c }, 0, 1);
						if (prev == 0xFF && c == 0xD9) {
							deliver(frame, 0);
							frame = null;
						}
					}
					prev = c;
				}
			}
		} catch (IOException e) {
			if (mRun && mListener != null) mListener.onListener(AppEnum.Stream_Video_Time_Out);
		}
	}

	private MediaFrame take() {
		MediaFrame f = frameHolder.dequeue_free();
		if (f != null) f.clean();
		return f;
	}

	/** Hands a finished frame on, less the trailing bytes that already start the next one. */
	protected void deliver(MediaFrame frame, int trailing) {
		if (trailing > 0) {
			// For example, length 10 with trailing 3 keeps the first 7 bytes; clean sets the
			// length to 0 and append writes them back from the start.
			byte[] b = new byte[frame.getlength() - trailing];
			System.arraycopy(frame.getbytes(), 0, b, 0, b.length);
			frame.clean();
			frame.append(b, 0, b.length);
		}
		frameHolder.queue_filled(frame);
	}
}
