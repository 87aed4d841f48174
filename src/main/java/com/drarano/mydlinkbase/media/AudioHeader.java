/*
 * Renames the accessors of app.audio.AudioHeader to this line's names; each method forwards to one
 * parent accessor, with no conversion of the value.
 */
package com.drarano.mydlinkbase.media;

import java.nio.ByteBuffer;

/** The 40-byte ACAS audio header under the names this line uses. */
public class AudioHeader extends app.audio.AudioHeader {

	public ByteBuffer getByteBuffer() { return getBuffer(); }
	public int getDataLength() { return getDataSize(); }
	public short getSampleBits() { return getBitsPerSample(); }
	public int getSequenceNumber() { return getSequence(); }
	/**
	 * The time is read from getReserved16 and getReserved20; nothing here writes them.
	 */
	public int getTimeSec() { return getReserved16(); }
	public int getTimeUSec() { return getReserved20(); }
	public void putHdrID(int id) { setMagic(id); }
	public void putDataLength(int size) { setDataSize(size); }
	public void putFormat(short format) { setFormat(format); }
	public void putChannels(short channels) { setChannels(channels); }
	public void putSampleRate(int rate) { setSampleRate(rate); }
	public void putSampleBits(short bits) { setBitsPerSample(bits); }
	public void putSequenceNumber(int seq) { setSequence(seq); }
}
