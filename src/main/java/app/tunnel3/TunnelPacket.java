/*
 * Wraps a fixed 1024-byte packet whose 16-byte header holds four byte-reversed ints: cookie at
 * offset 0, channel id at 4, a type code or keep-alive sequence at 8, and payload size at 12. The
 * init methods build control or data headers, and the getters read header fields without moving
 * the buffer position.
 */
package app.tunnel3;

import java.nio.ByteBuffer;

import app.connection.LogUtil;

public class TunnelPacket {

	private ByteBuffer buffer = null;

	public TunnelPacket() {
		byte[] packet = new byte[1024];
		buffer = ByteBuffer.wrap(packet);
	}

	private int swapBytes(int value)
	{
		// Reverses byte order; e.g. 0x11223344 becomes 0x44332211, so fields land least
		// significant byte first under ByteBuffer's default big-endian order.
		return ((value & 0x000000FF) << 24)
				| ((value >> 24) & 0xFF)
				| ((value & 0x00FF0000) >> 8)
				| ((value & 0x0000FF00) << 8);
	}

	private int makeCookie(int value)
	{
		// connectId is OR'd into the low bits, so a value wider than 16 bits overlaps the fixed
		// high half.
		return 0xcdad0000 | value;
	}

	private void writeHeader(int cookie, int channelId, int len)
	{
		if (channelId > 30 || channelId < 0)
		{
			LogUtil.logInfo(getClass().getName(), "genMetaTunnelData", "cid="
					+ "[" + channelId + "]" + "[" + ((channelId >> 24) & 0xFF) + "]" + "[" + ((channelId >> 16) & 0xFF) + "]" + "["
					+ (channelId & 0xFF) + "]" + "[" + (channelId & 0xFF) + "]");
		}
		// clear does not zero the buffer, so bytes after the header keep whatever an earlier use
		// left; the whole 1024 bytes are then flipped ready to write, with a payload size of 0.
		buffer.clear();
		buffer.putInt(swapBytes(cookie));
		buffer.putInt(swapBytes(channelId));
		buffer.putInt(swapBytes(len)); //for keep-alive off-set.
		buffer.putInt(swapBytes(0));

		buffer.position(1024);
		buffer.flip();
	}

	private int readField(int offset)
	{
		int oldpos = buffer.position();
		buffer.position(offset);
		int val = buffer.getInt();
		buffer.position(oldpos);
		// Reads at an absolute offset and restores the position, so a caller partway through
		// reading or writing is not disturbed.
		return swapBytes(val);
	}

	public void initTunnelData(int channelId)
	{
		if (channelId > 30 || channelId < 0)
		{
			LogUtil.logInfo(getClass().getName(), "genTunnelData", "cid="
					+ "[" + channelId + "]" + "[" + ((channelId >> 24) & 0xFF) + "]" + "[" + ((channelId >> 16) & 0xFF) + "]" + "["
					+ (channelId & 0xFF) + "]" + "[" + (channelId & 0xFF) + "]");
		}
		// Writes only three fields and leaves offset 12 unchanged; the position ends at 16 with
		// limit 1024, ready for payload bytes.
		buffer.clear();
		buffer.putInt(swapBytes(922278165));
		buffer.putInt(swapBytes(channelId));
		buffer.putInt(swapBytes(0x02));

		buffer.position(0x10);
	}

	public void initData(int channelId)
	{
		writeHeader(922278165, channelId, 0x03);
	}

	public void initHandshake()
	{
		writeHeader(920468994, 0, 0);
	}

	public void initKeepAlive(int keepAliveSeq)
	{
		writeHeader(920468990, 0, keepAliveSeq);
	}

	public void initConnect(int channelId, int connectId)
	{
		writeHeader(makeCookie(connectId), channelId, 0x01);
	}

	public void initResume()
	{
		writeHeader(920468996, 0, 0);
	}

	public void initSuspend()
	{
		writeHeader(920468995, 0, 0);
	}

	public void initDataFinal(int channelId)
	{
		writeHeader(922278165, channelId, 0x04);
	}

	public void initAbort()
	{
		writeHeader(920468992, 0, 0);
	}

	public void initBye()
	{
		writeHeader(920468991, 0, 0);
	}

	public int getPayloadSize()
	{
		return readField(12);
	}

	public int getKeepAliveSeq()
	{
		return readField(8);
	}

	public int getChannelId()
	{
		return readField(4);
	}

	public ByteBuffer getPayload()
	{
		int len = getPayloadSize();
		// Set limit and move position to start of data
		buffer.limit(16 + len);
		buffer.position(16);
		return buffer;
	}

	public ByteBuffer prepareRead(int maxLen)
	{
		buffer.limit(16+maxLen);
		buffer.position(16);
		return buffer;
	}

	public int getSeqNo()
	{
		return readField(8);
	}

	public int getCookie()
	{
		return readField(0);
	}

	public void setPayloadSize(int len)
	{
		buffer.position(12);
		buffer.putInt(swapBytes(len));
		// Set limit and move position to start of data
		buffer.position(1024);
		buffer.flip();
	}

	public ByteBuffer getBuffer()
	{
		return buffer;
	}

	public void resetBuffer()
	{
        buffer.position(0);
        // Prepares for a fresh fill of all 1024 bytes; the contents are not cleared.
        buffer.limit(1024);
	}

	public void printCid()
	{
		byte[] cidArr = new byte[4];
		int oldpos = buffer.position();
		buffer.position(4);
		buffer.get(cidArr);
		buffer.position(oldpos);
		// Logs the channel-id bytes as stored, before byte swapping.
		LogUtil.logInfo(getClass().getName(), "printHexCid", "CID="+"["+(cidArr[0]&0xFF)+"]"+"["+(cidArr[1]&0xFF)+"]"+"["+(cidArr[2]&0xFF)+"]"+"["+(cidArr[3]&0xFF)+"]");
	}
}
