/*
 * Splits a multipart camera stream into frames. readHeader finds a part's declared length and
 * where its body begins. verifyFrame drops the contents of a frame whose tail bytes are not where
 * the length puts them, then queues the frame on FrameHolder in either case.
 */
package com.drarano.mydlink.mjpeg;

import com.drarano.mydlink.util.ByteArrayUtil;

/** DCS-940L stream (/GetStream.cgi): each part gives its length, its headers end with a blank line. */
public class DlinkS940LParser extends StreamParser {

	private byte[] tail = {-1, -39};

	@Override
	public int[] readHeader(byte[] buffer, int[] readerInfo) {
		// Both slots stay -1 when the header is not complete yet; slot 0 is the length, slot 1 the
		// body offset.
		readerInfo[0] = -1;
		readerInfo[1] = -1;
		int length_header = ByteArrayUtil.byteArrayIndexof(buffer, "th:".getBytes(), 0);
		if (length_header == -1) return readerInfo;
		int length_tail = ByteArrayUtil.byteArrayIndexof(buffer, "\r\n".getBytes(), length_header);
		int header_end = ByteArrayUtil.byteArrayIndexof(buffer, "\r\n\r\n".getBytes(), length_header);
		// Both the line end after "th:" and the blank line after it are needed before anything is
		// parsed.
		if (length_tail == -1 || header_end == -1) return readerInfo;
		readerInfo[1] = header_end + 4;
		try {
			// Example: "th: 1234\r\n\r\n" at offset 0 gives slot 1 = 8 + 4 = 12, and " 1234"
			// trimmed to 1234 in slot 0. Text that is not a number leaves slot 0 at -1, with slot
			// 1 still set.
			readerInfo[0] = Integer.parseInt(new String(buffer, length_header + 3, length_tail - length_header - 3).trim());
		} catch (NumberFormatException nfe) {
			readerInfo[0] = -1;
		}
		return readerInfo;
	}

	@Override
	public void verifyFrame(int len, byte[] buffer, MjpegFrame mframe) {
		// A frame is kept only if the first occurrence of the tail bytes ends exactly at len.
		if (ByteArrayUtil.byteArrayIndexof(buffer, tail, 0) + 2 != len) {
			mframe.clean();
		}
		FrameHolder.getInstance().queue_filled(mframe);
	}
}
