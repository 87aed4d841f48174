/*
 * Wraps one socket in buffered data streams and reads and writes fixed-width integers, strings and
 * tagged values on it, with multi-byte integers high byte first. init() must run before any read
 * or write, since it creates the in and out streams; output stays buffered until flush() or
 * close(). Each read or write method rethrows an I/O failure as an unchecked XStuntException
 * carrying the caller's context string. Tagged values start with a two-byte header, a tag byte
 * then a payload length byte, and are followed by the payload.
 */
package com.drarano.mydlink.xstunt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class XStuntIOHandler {

	private Socket socket = null;
	private DataOutputStream logOs = null;
	private DataInputStream in = null;
	private DataOutputStream out = null;
	
	/**
	 * Tag bytes that start each tagged header; TAG_ACKABORT is what the x-read methods send back
	 * when a value does not arrive tagged TAG_OK.
	 */
	private final static byte TAG_ID = (byte) 0xfb;
	private final static byte TAG_OK = (byte) 1;
	private final static byte TAG_ACKABORT = (byte) 3;

	public XStuntIOHandler(DataOutputStream log, Socket s) {
		logOs = log;
		socket = s;
	}

	/**
	 * Returns 0 once both streams exist, or -1 if the socket will not give one; after a failure in
	 * may already be set while out stays null.
	 */
	public int init() {
		int result = -1;

		try {
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));

			result = 0;

		} catch (IOException e) {
			return result;
		}
		return result;
	}

	/**
	 * Closing either stream also closes the socket; exceptions are swallowed, and if in.close()
	 * throws, out.close() is skipped.
	 */
	public void close() {
		try {
			if (in != null) {
				in.close();
			}

			if (out != null) {
				out.close();
			}
		} catch (Exception e) {

		}
	}

	/**
	 * Any exception is ignored here, including the NullPointerException raised if init() has not
	 * run.
	 */
	public void flush() {
		try {
			out.flush();
		} catch (Exception e) {

		}
	}

	/**
	 * readByte sign-extends before the char cast, so an incoming 0xFF gives -1 and then the char
	 * 0xFFFF.
	 */
	public char readCHAR(String inputString) throws XStuntException {
		try {
			return (char) in.readByte();
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	/**
	 * Uses the same sign-extending cast as readCHAR, so bytes 0x80 to 0xFF come back as 0xFF80 to
	 * 0xFFFF.
	 */
	public char readUCHAR(String inputString) throws XStuntException {
		try {
			return (char) in.readByte();
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	public char readINT8(String inputString) throws XStuntException {
		try {
			return (char) in.readByte();
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	public short readINT16(String inputString) throws XStuntException {
		try {
			return in.readShort();
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	/**
	 * Result is 0 to 65535; the two bytes 0xFF 0xFE give 65534 rather than -2.
	 */
	public int readUINT16(String inputString) throws XStuntException {
		try {
			return in.readUnsignedShort();
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	public int readINT32(String inputString) throws XStuntException {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	/**
	 * readInt is signed, so 0xFFFFFFFF on the wire comes back as -1.
	 */
	public int readUINT32(String inputString) throws XStuntException {
		try {
			return in.readInt();
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	/**
	 * Always returns 0; how many bytes this single read call placed in buf is not reported to the
	 * caller.
	 */
	public int readBytes(byte[] buf, int length, String inputString) throws XStuntException {
		try {
			in.read(buf, 0, length);

			return 0;
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	public String readString(int length, String inputString) throws XStuntException {
		try {
			// A negative length becomes an IOException so it reaches the caller as an
			// XStuntException, like any read failure.
			if (length < 0) {
				throw new IOException("Invalid string length: " + length);
			}

			byte[] b = new byte[length];

			in.read(b, 0, length);

			// Bytes are decoded with the platform default charset.
			String rStr = new String(b);

			return rStr;
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	/**
	 * Reads the two-byte tag; if the tag is not TAG_OK, the payload of tag[1] bytes is read and
	 * dropped, TAG_ACKABORT 0 is written back without a flush, and -1 is returned. For example,
	 * tag 03 05 skips 5 bytes and returns -1, while tag 01 02 returns the next unsigned 16-bit
	 * value, so -1 never collides with a real result.
	 */
	public int xReadINT16(String inputString) throws XStuntException {
		try {
			byte[] tag = new byte[2];

			in.read(tag, 0, 2);
			if (tag[0] != TAG_OK) {
				// The mask makes the length unsigned, so 0xC8 skips 200 bytes rather than giving a
				// negative array size.
				int tagLen = tag[1] & 0xFF;
				byte[] buf = new byte[tagLen];
				in.read(buf, 0, tagLen);

				tag[0] = TAG_ACKABORT;
				tag[1] = 0;
				out.write(tag, 0, 2);

				return -1;
			}

			return in.readUnsignedShort();
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	/**
	 * Same tag handling as xReadINT16 but returns a signed 32-bit value. On an I/O failure both
	 * streams are closed before the throw, which also closes the socket, and IOException is
	 * declared because those close calls can throw.
	 */
	public int xReadINT32(String inputString) throws XStuntException, IOException {
		try {
			byte[] tag = new byte[2];

			in.read(tag, 0, 2);
			if (tag[0] != TAG_OK) {
				int tagLen = tag[1] & 0xFF;
				byte[] buf = new byte[tagLen];
				in.read(buf, 0, tagLen);

				tag[0] = TAG_ACKABORT;
				tag[1] = 0;
				out.write(tag, 0, 2);

				return -1;
			}

			return in.readInt();

		} catch (IOException e) {
			if (in != null) {
				in.close();
			}
			
			if (out != null) {
				out.close();
			}
			throw new XStuntException(logOs, e, inputString);
		}
	}

	public int writeCAHR(char c, String inputString) throws XStuntException {
		try {
			out.writeByte(c);

			return 0;
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	public int writeUCAHR(char c, String inputString) throws XStuntException {
		try {
			out.writeByte(c);

			return 0;
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	public int writeINT8(char c, String inputString) throws XStuntException {
		try {
			out.writeByte(c);

			return 0;
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	public int writeINT16(short n, String inputString) throws XStuntException {
		try {
			out.writeShort(n);

			return 0;
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	/**
	 * The value arrives as a short, so callers pass 40000 as (short) 40000; the same 16 bits are
	 * written either way.
	 */
	public int writeUINT16(short n, String inputString) throws XStuntException {
		try {
			out.writeShort(n);

			return 0;
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	public int writeINT32(int n, String inputString) throws XStuntException {
		try {
			out.writeInt(n);

			return 0;
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	public int writeUINT32(int n, String inputString) throws XStuntException {
		try {
			out.writeInt(n);

			return 0;
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	/**
	 * Copies the low byte of each char into a buffer of exactly `bytes` bytes, so "ab" with bytes
	 * 4 is sent as 61 62 00 00. A string longer than `bytes` throws
	 * ArrayIndexOutOfBoundsException, which is not wrapped.
	 */
	public int writeString(String s, int bytes, String inputString) throws XStuntException {
		try {

			char[] ch = s.toCharArray();
			byte[] b = new byte[bytes];

			for (int i = 0; i < ch.length; i++) {
				b[i] = (byte) ch[i];
			}

			out.write(b, 0, bytes);

			return 0;
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	/**
	 * Expects buf in read mode, its position-to-limit span being the pending data, and puts
	 * TAG_ID, the string length and the string's low bytes in front of that data. With 3 pending
	 * bytes and "ab", buf ends as fb 02 61 62 plus those 3 bytes, position 0 and limit 7. The
	 * capacity must hold both parts or put throws BufferOverflowException.
	 */
	public static void appendIDStringToBuf(ByteBuffer buf, String str) {
		byte[] cid = new byte[str.length() + 2];
		byte[] content = new byte[buf.remaining()];
		int pos = 0;
		cid[pos++] = TAG_ID;
		cid[pos++] = (byte) str.length();
		for (int i = 0; i < str.length(); ++i) {
			cid[pos++] = (byte) str.charAt(i);
		}

		// The pending bytes are copied out first because clear() resets position to 0 and the
		// header is then written over the start of the buffer.
		buf.get(content, 0, content.length);

		((Buffer) buf).clear();
		buf.put(cid);
		buf.put(content);
		((Buffer) buf).limit(cid.length + content.length);
		((Buffer) buf).flip();
	}

	/**
	 * Sends TAG_ID, the length byte and the first `bytes` chars as one write; s must be at least
	 * that long or charAt throws, and a length over 255 wraps in its single byte.
	 */
	public int writeTagString(String s, int bytes, String inputString) throws XStuntException {
		try {

			int ret = 0;
			byte[] vals = new byte[bytes + 2];
			int pos = 0;

			vals[pos++] = TAG_ID;
			vals[pos++] = (byte) bytes;
			for (int i = 0; i < bytes; ++i)
				vals[pos++] = (byte) s.charAt(i);

			out.write(vals, 0, vals.length);

			return ret;

		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	/**
	 * Sends a TAG_ID string followed by a TAG_OK header of length 4 and the value in one write.
	 * Unlike xWriteINT32, the value is written low byte first, so 0x01020304 goes out as 04 03 02
	 * 01.
	 */
	public int xWriteStringWithINT32(String s, int bytes, int val, String inputString)
			throws XStuntException {
		int ret = 0;

		try {
			byte[] vals = new byte[bytes + 2 + 2 + 4];

			int pos = 0;
			vals[pos++] = TAG_ID;
			vals[pos++] = (byte) bytes;
			for (int i = 0; i < bytes; ++i) {
				vals[pos++] = (byte) s.charAt(i);
			}

			vals[pos++] = (byte) TAG_OK;
			vals[pos++] = 4;
			vals[pos++] = (byte) (val & 0xFF);
			vals[pos++] = (byte) ((val >> 8) & 0xFF);
			vals[pos++] = (byte) ((val >> 16) & 0xFF);
			vals[pos++] = (byte) ((val >> 24) & 0xFF);
			out.write(vals, 0, vals.length);

			return ret;

		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	public int writeBytes(byte[] buf, int length, String inputString) throws XStuntException {
		try {

			out.write(buf, 0, length);

			return 0;
		} catch (IOException e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	// only support 32 bit number
	public int xWriteINT32(int n, String inputString) throws XStuntException {
		try {
			// Header is TAG_OK followed by a payload length of 4; writeInt then sends the value
			// high byte first, e.g. 0x01020304 as 01 02 03 04.
			byte[] tagByte = { 1, 4 };

			out.write(tagByte, 0, 2);

			out.writeInt(n);

			return 0;
		} catch (Exception e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

	public int xWriteINT16(short n, String inputString) throws XStuntException {
		try {
			// Same layout as xWriteINT32 with a payload length of 2 and a big-endian short.
			byte[] tagByte = { 1, 2 };

			out.write(tagByte, 0, 2);

			out.writeShort(n);

			return 0;

		} catch (Exception e) {
			throw new XStuntException(logOs, e, inputString);
		}
	}

}
