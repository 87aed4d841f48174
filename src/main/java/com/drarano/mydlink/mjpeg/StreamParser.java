/*
 * Copies one MJPEG frame into a frame object: first the buffered bytes past the start offset, then
 * reads from the stream until the frame's byte count is reached. Subclasses share this read path;
 * it returns the last read length, or -1 when no frame is given.
 */
package com.drarano.mydlink.mjpeg;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public abstract class StreamParser implements IStreamParser{

	public int readFrame(MjpegFrame mframe, byte[] buff, int len, int start, int recvImgLen, InputStream dis) throws IOException {
		if (mframe != null) {

			int cpylen = len - start;
			if (cpylen > 0) {
				mframe.append(buff, start,  cpylen);
			}
			
			// bytes of the frame still to be read from the stream
			int itrans = recvImgLen - (len - start);
			while (itrans > 0) {
				// Reads never go past the frame's remaining count, so no bytes of the next frame
				// are consumed; e.g. with 100 bytes left and a 4096-byte buffer, at most 100 are
				// read.
				if (itrans > buff.length) {  
					len = dis.read(buff);
					if (len < 0) {
						throw new EOFException();
					}
					mframe.append(buff, 0, len);
					itrans -= len;
				} else {
					len = dis.read(buff, 0, itrans);
					if (len < 0) {
						throw new EOFException();
					}
					mframe.append(buff, 0, len);
					itrans -= len;
				}
				
			}			
		}
		else {
			len = -1;
		}

		
		return len;
	}
	
	
}
