/*
 * Keeps a 40-byte little-endian audio header in one ByteBuffer and reads or writes each field in
 * place at a fixed offset: magic 0, chunk size 4, data size 8, sequence 12, format 28, channels
 * 30, sample rate 32, bits per sample 34. Absolute gets and puts never move the position, so
 * callers that write getBuffer() to a channel must manage its position and limit themselves.
 */
package app.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class AudioHeader {
	private ByteBuffer buffer = ByteBuffer.wrap(new byte[40]);
	
	public AudioHeader() {
		Arrays.fill(buffer.array(), (byte)0);
		// The byte order is set before the first put so every field lands little-endian; a new
		// header starts as zeros apart from chunk size 40 and format 16.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.limit(40);
		setChunkSize(40);
		setFormat((short)16);
	}
	
	public ByteBuffer getBuffer() {
		return this.buffer;
	}
	
	public short getChannels() {
		return this.buffer.getShort(30);
	}
	
	public int getDataSize() {
		return this.buffer.getInt(8);
	}
	
	public short getFormat() {
		return this.buffer.getShort(28);
	}
	
	public short getBitsPerSample() {
		return this.buffer.getShort(34);
	}
	
	public short getSampleRate() {
		return this.buffer.getShort(32);
	}
	
	public int getSequence() {
		return this.buffer.getInt(12);
	}
	
	public int getReserved16() {
		return this.buffer.getInt(16);
	}
	
	public int getReserved20() {
		return this.buffer.getInt(20);
	}
	
	public void setChannels(short ch) {
		this.buffer.putShort(30, ch);
	}
	
	public void setDataSize(int size) {
		this.buffer.putInt(8, size);
	}
	
	public void setFormat(short fmt) {
		this.buffer.putShort(28, fmt);
	}
	
	public void setMagic(int mgc) {
		this.buffer.putInt(0, mgc);
	}
	
	public void setChunkSize(int size) {
		this.buffer.putInt(4, size);
	}
	
	public void setBitsPerSample(short bts) {
		this.buffer.putShort(34, bts);
	}
	
	public void setSampleRate(int sr) {
		this.buffer.putShort(32, (short)sr);
	}
	
	public void setSequence(int seq) {
		this.buffer.putInt(12, seq);
	}
}
