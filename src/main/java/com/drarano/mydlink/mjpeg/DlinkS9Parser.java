/*
 * Stream parser that takes the frame size from a "th:" header but starts the payload four bytes
 * past the CRLF that follows a "jpeg" marker. Any missing marker leaves both readerInfo entries at
 * -1. verifyFrame queues the frame on the filled queue either way, emptying it first unless len
 * equals the two-byte tail pattern's index plus 2.
 */
package com.drarano.mydlink.mjpeg;

import android.util.Log;

import com.drarano.mydlink.util.ByteArrayUtil;

public class DlinkS9Parser extends StreamParser{
	
	private byte[] tail = new byte[2];
	
	@Override
	public int[] readHeader(byte[] buffer, int[] readerInfo) {
		readerInfo[0] = -1;
		readerInfo[1] = -1;
		int length_header = ByteArrayUtil.byteArrayIndexof(buffer, "th:".getBytes(), 0);
		if(length_header == -1) return readerInfo;

		int length_tail = ByteArrayUtil.byteArrayIndexof(buffer, "\r\n".getBytes(), length_header);
		if(length_tail == -1) return readerInfo;

		// This search restarts at 0, so it does not depend on where "th:" was found.
		int frame_header = ByteArrayUtil.byteArrayIndexof(buffer, "jpeg".getBytes(), 0);
		if(frame_header == -1) return readerInfo;

		int frame_tail = ByteArrayUtil.byteArrayIndexof(buffer, "\r\n".getBytes(), frame_header);
		int pos = (frame_tail==-1)?-1:frame_tail+4;
		readerInfo[1] = pos;
		if(length_header >= 0 && pos >= 0){
			// Size text runs from four bytes after "th:" up to its CRLF; non-numeric text leaves
			// the count at -1.
			String size = new String(buffer, length_header + 4, length_tail-length_header-4);
			Log.d("size", ""+size);
			try{
				readerInfo[0] = Integer.parseInt(size);
			}catch(NumberFormatException nfe){
				readerInfo[0] = -1;
			}
		}
		return readerInfo;
	}
	
	@Override
	public void verifyFrame(int len, byte[] buffer, MjpegFrame mframe) {
		tail[0]= -1;
		tail[1]= -39;
		int real_length = ByteArrayUtil.byteArrayIndexof(buffer, tail, 0);
		if((real_length+2)!=len){
			mframe.clean();
			FrameHolder.getInstance().queue_filled(mframe);
		}
		else{
			FrameHolder.getInstance().queue_filled(mframe);
		}
	}
}
