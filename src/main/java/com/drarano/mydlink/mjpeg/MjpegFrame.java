/*
 * Growable byte buffer for one frame: the length is the write position since the last clean, while
 * getbytes exposes the whole backing array, which can be longer.
 */
package com.drarano.mydlink.mjpeg;

import java.nio.ByteBuffer;

public class MjpegFrame {
	private ByteBuffer buff;
	private int id;
	public MjpegFrame(ByteBuffer buff){
		this.buff = buff;
	}
	
	public byte[] getbytes(){
		return this.buff.array();
	}
	
	public void clean(){
		this.buff.clear();
	}
	
	public int getlength(){
		return this.buff.position();
	}
	
	public int getFrameId(){
		return this.id;
	}
	
	/**
	 * A count of -1 is ignored. Data is put in place only if it stays strictly under capacity;
	 * otherwise a buffer of exactly position+count is allocated, so 20000 used plus 1000 added at
	 * 20480 capacity gives a full 21000-byte buffer.
	 */
	public void append(byte[] data, int start, int count){
		if(count == -1){
			return ;
		}
		if(this.buff.position()+count < this.buff.capacity()){
			this.buff.put(data, start, count);
		}else if (this.buff.position()+count >= this.buff.capacity()){
			// grow the buffer so the whole frame fits
			ByteBuffer buff_temp = ByteBuffer.allocate(this.buff.position()+count);
			buff_temp.put(this.buff.array(), 0, this.buff.position());
			buff_temp.put(data, start, count);
			this.buff = buff_temp;
		}
	}
}
