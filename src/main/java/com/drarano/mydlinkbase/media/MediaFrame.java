package com.drarano.mydlinkbase.media;

/** One audio or video frame: a growable byte buffer with its time stamp. */
public class MediaFrame {
	private byte[] bytes;
	private int length;
	private int second;
	private int microsecond;

	public MediaFrame(int capacity) {
		bytes = new byte[capacity];
	}

	public void append(byte[] data, int offset, int count) {
		if (length + count > bytes.length) {
			byte[] grown = new byte[Math.max(length + count, bytes.length * 2)];
			System.arraycopy(bytes, 0, grown, 0, length);
			bytes = grown;
		}
		System.arraycopy(data, offset, bytes, length, count);
		length += count;
	}

	/** The frame's data becomes data, all of it. */
	public void setByteArray(byte[] data) {
		bytes = data;
		length = data.length;
	}

	public void clean() {
		length = 0;
	}

	public void reset() {
		length = 0;
		second = 0;
		microsecond = 0;
	}

	/** The frame's data as a buffer ready to be written. */
	public java.nio.ByteBuffer getBuff() { return java.nio.ByteBuffer.wrap(bytes, 0, length); }

	public byte[] getbytes() { return bytes; }
	public int getlength() { return length; }
	public int getSecond() { return second; }
	public void setSecond(int second) { this.second = second; }
	public int getMicrosecond() { return microsecond; }
	public void setMicrosecond(int microsecond) { this.microsecond = microsecond; }
}
