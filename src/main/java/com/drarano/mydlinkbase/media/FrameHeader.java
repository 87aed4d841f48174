package com.drarano.mydlinkbase.media;

/** What a stream parser read from an audio frame header. */
public class FrameHeader {
	/** Payload byte count; 0 when no header was found. */
	public int count;
	/** Offset of the payload in the buffer read, -1 when the header was cut short. */
	public int pos;
	public int second;
	public int microSecond;
	public short channel;
	public int rate;
	public short bit;

	public void reset() {
		count = 0;
		pos = 0;
		second = 0;
		microSecond = 0;
		channel = 0;
		rate = 0;
		bit = 0;
	}
}
