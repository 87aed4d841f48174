package com.drarano.mydlinkbase.media;

import com.drarano.mydlinkbase.entity.AdvancedDevice;

import java.io.IOException;
import java.io.InputStream;

/** Reads a camera audio stream: frame headers, then each frame's payload, then its decoding. */
public abstract class StreamParser {

	public abstract void readHeader(FrameHeader header, byte[] buff);

	/** A header sent once at the start of the stream; false for streams without one. */
	public boolean readSystemHeader(InputStream in, FrameHeader header) throws IOException {
		return false;
	}

	/**
	 * Puts count payload bytes in frame: those of buff from pos up to len, then the rest from the
	 * stream. Returns the bytes put in, or -1 when the stream ended first.
	 */
	public int readFrame(MediaFrame frame, byte[] buff, int len, int pos, int count, InputStream in) throws IOException {
		frame.clean();
		int inBuffer = Math.max(0, Math.min(count, len - pos));
		frame.append(buff, pos, inBuffer);
		byte[] rest = new byte[4096];
		for (int left = count - inBuffer, n; left > 0; left -= n) {
			if ((n = in.read(rest, 0, Math.min(rest.length, left))) < 0) {
				return -1;
			}
			frame.append(rest, 0, n);
		}
		return frame.getlength();
	}

	protected abstract void decodeStream(MediaFrame frame, AdvancedDevice device);

	/** 16-bit samples as little-endian bytes. */
	protected static byte[] convertShortArrToByteArr(short[] samples) {
		byte[] out = new byte[samples.length * 2];
		for (int i = 0; i < samples.length; i++) {
			out[2 * i] = (byte) samples[i];
			out[2 * i + 1] = (byte) (samples[i] >> 8);
		}
		return out;
	}

	protected void releaseDecoder() {
	}
}
