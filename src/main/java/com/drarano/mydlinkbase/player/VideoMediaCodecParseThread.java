/*
 * Reuses the parent's stream splitting and hooks deliver, so each finished frame is still queued
 * for the play thread. H.264 frames are also fed to a MediaCodec decoder that is created on the
 * first frame and renders onto the given surface. The first rendered picture is reported as
 * CONNECT_SUCCESS, and the decoder is stopped and released when run ends.
 */
package com.drarano.mydlinkbase.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.media.AVPlayer;
import com.drarano.mydlinkbase.media.MediaFrame;
import com.drarano.mydlinkbase.media.MediaFrameHolder;
import com.drarano.mydlinkbase.media.VideoParseThread;

import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * Splits the video stream as VideoParseThread does; H.264 frames are also decoded with MediaCodec
 * straight onto the surface (reporting CONNECT_SUCCESS on the first picture), MJPEG frames are left
 * to the play thread.
 */
public class VideoMediaCodecParseThread extends VideoParseThread {
	private final Surface surface;
	private MediaCodec codec;
	private boolean shown;

	public VideoMediaCodecParseThread(Surface surface, InputStream stream, AVPlayer.PlayerListener listener, AdvancedDevice camera, MediaFrameHolder holder) {
		super(stream, listener, camera, holder);
		this.surface = surface;
	}

	@Override
	public void run() {
		try {
			// The finally block releases the decoder however the parse loop ends.
			super.run();
		} finally {
			if (codec != null) {
				codec.stop();
				codec.release();
			}
		}
	}

	@Override
	protected void deliver(MediaFrame frame, int trailing) {
		// The frame is queued for the play thread first, whatever the stream type.
		super.deliver(frame, trailing);
		if (!isH264(camera.get_videoParserType())) return;
		try {
			if (codec == null) {
				// The decoder is sized from the camera's resolution, or 1280x720 when none is
				// known yet.
				int w = camera.getResolutionWidth() > 0 ? camera.getResolutionWidth() : 1280;
				int h = camera.getResolutionHeight() > 0 ? camera.getResolutionHeight() : 720;
				codec = MediaCodec.createDecoderByType("video/avc");
				codec.configure(MediaFormat.createVideoFormat("video/avc", w, h), surface, null, 0);
				codec.start();
			}
			// Waits up to 10 ms (10000 µs) for an input buffer; if none is free, this frame is not
			// fed to the decoder.
			int in = codec.dequeueInputBuffer(10000);
			if (in >= 0) {
				ByteBuffer buf = codec.getInputBuffer(in);
				buf.clear();
				// A frame larger than the input buffer is cut to the buffer's space.
				buf.put(frame.getbytes(), 0, Math.min(frame.getlength(), buf.remaining()));
				// The presentation time is the current System.nanoTime in microseconds.
				codec.queueInputBuffer(in, 0, buf.position(), System.nanoTime() / 1000, 0);
			}
			MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
			// Doesn't wait for output, and releases at most one decoded picture per frame,
			// rendering it to the surface.
			int out = codec.dequeueOutputBuffer(info, 0);
			if (out >= 0) {
				codec.releaseOutputBuffer(out, true);
				if (!shown) {
					shown = true;
					if (mListener != null) mListener.onListener(AppEnum.CONNECT_SUCCESS);
				}
			}
		} catch (Exception e) {
			// Decoder errors are printed, and splitting goes on.
			e.printStackTrace();
		}
	}
}
