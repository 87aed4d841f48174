/*
 * Contract for per-camera parsers: readHeader puts frame size in readerInfo[0] and payload offset
 * in readerInfo[1], each -1 when absent.
 */
package com.drarano.mydlink.mjpeg;

import java.io.IOException;
import java.io.InputStream;

public interface IStreamParser {
	public int[] readHeader(byte[] buffer, int[] readerInfo);
	public int readFrame(MjpegFrame mframe, byte[] mbuffer, int mlen, int mpos, int mcount, InputStream in) throws IOException;
	public void verifyFrame(int len, byte[] buffer, MjpegFrame mframe);
}
