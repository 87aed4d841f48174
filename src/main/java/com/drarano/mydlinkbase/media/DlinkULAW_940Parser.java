/*
 * Parses a u-law audio stream whose headers start with a six-byte marker. readSystemHeader() reads
 * 41 bytes once from the stream, finds the system marker (last byte 0x00), and takes channel and
 * rate information from the two bytes at offsets 0x27 and 0x28. readHeader() finds each frame's
 * marker (last byte 0x05) and decodes its 20-byte header: payload size, payload offset and
 * timestamps, all stored as 7-bit groups spread across neighbouring bytes. decodeStream() expands
 * the u-law payload into 16-bit PCM.
 */
package com.drarano.mydlinkbase.media;

import com.drarano.mydlink.util.ByteArrayUtil;
import com.drarano.mydlinkbase.codec.G711;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.util.Loger;

import java.io.IOException;
import java.io.InputStream;

public class DlinkULAW_940Parser extends StreamParser {
    private static final byte[] pre_header = {0x33, 0x32, 0x39, 0x37, 0x14, 0x05};
    private static byte[] sys_header = {0x33, 0x32, 0x39, 0x37, 0x14, 0x00};
    private byte[] m_resArray = null;

    @Override
    public boolean readSystemHeader(InputStream dis, FrameHeader header) throws IOException {
        boolean find_sh = false;
        header.reset();
        byte[] buffer_sh = new byte[0x29];
        dis.read(buffer_sh);
        int start_header = ByteArrayUtil.byteArrayIndexof(buffer_sh, sys_header, 0);
        if (start_header != -1) {
            // With the marker at index 0, offsets 0x27 and 0x28 are the last two of the 41 bytes
            // read.
            readSysInfo(buffer_sh[start_header + 0x27], buffer_sh[start_header + 0x28], header);
            find_sh = true;
        }
        return find_sh;
    }

    @Override
    public void readHeader(FrameHeader header, byte[] buff) {
        int start_header = ByteArrayUtil.byteArrayIndexof(buff, pre_header, 0);
        if (start_header != -1) {
            // If the marker is missing, or fewer than 20 bytes follow it, the header is left
            // untouched. Unlike DlinkPCMParser, nothing is reset here.
            if (buff.length - start_header >= 20) {
                header.count = readCount(buff[start_header + 0x0c], buff[start_header + 0x0d], buff[start_header + 0x0e], buff[start_header + 0x0f]);
                header.pos = start_header + 20;
                header.second = readTimeSec(buff[start_header + 0x06], buff[start_header + 0x07], buff[start_header + 0x08], buff[start_header + 0x09], buff[start_header + 0x0a], buff[start_header + 0x0b]);
                header.microSecond = readTimeMSec(buff[start_header + 0x06], buff[start_header + 0x07]);
            }
        }
    }

    /**
     * Each byte holds seven data bits in bits 1 to 7, and bit 0 of the next byte supplies the top
     * bit of each 8-bit group. For example, rone 0x02 with the rest zero gives 1, and rtwo 0x01
     * with the rest zero gives 128. Sizes over 20480 return -1.
     */
    private int readCount(byte rone, byte rtwo, byte rthree, byte rfour) {
        int count = (((rthree & 0xFE) >> 1) + ((rfour & 0x01) << 7)) << 16;
        count += (((rtwo & 0xFE) >> 1) + ((rthree & 0x01) << 7)) << 8;
        count += ((rone & 0xFE) >> 1) + ((rtwo & 0x01) << 7);
        Loger.d("size = " + count);
        if (count > 20 * 1024) {
            count = -1;
        }
        return count;
    }

    /**
     * The top two bytes are rebuilt by joining bit 7 of one byte with the low seven bits of the
     * next, and five and six are used as they are; the four bytes are then combined
     * most-significant first. For example, four = 0x01 with the rest zero gives value[0] = 2, so
     * sec = 2 << 24 = 33554432.
     */
    private int readTimeSec(byte first, byte second, byte third, byte four, byte five, byte six) {
        int[] three = new int[4];
        byte[] value = new byte[4];
        value[0] = (byte) (((third & 0x80) >> 7) + ((four & 0x7F) << 1));
        value[1] = (byte) (((second & 0x80) >> 7) + ((third & 0x7F) << 1));
        value[2] = five;
        value[3] = six;

        int sec = 0;
        for (int i = 0; i < value.length; i++) {
            three[i] = (byteToInt(value[i]) << ((3 - i) * 8));
            sec += three[i];
        }
        return sec;
    }

    private int readTimeMSec(byte rone, byte rtwo) {
        return ((((rone & 0xF8) >> 2) + ((rtwo & 0x07) << 5)) << 2) + ((rone & 0x06) >> 8);
    }

    private void readSysInfo(byte rone, byte rtwo, FrameHeader h) {
        // The low two bits give the channel count and the upper six bits the rate field, stored
        // without conversion.
        int channel = rone & 0x03;
        int rate = (rone & 0xFC) >> 2;
        int bit = rtwo & 0x7F;
        h.channel = (short) channel;
        h.rate = rate;
        h.bit = (short) converterRate(bit);
    }

    /**
     * Codes 0 to 5 map to 8000, 16000, 22050, 32000, 44100 and 48000; any other code gives -1.
     */
    private static int converterRate(int type) {
        int temp = -1;
        switch (type) {
            case 0:
                temp = 8000;
                break;
            case 1:
                temp = 16000;
                break;
            case 2:
                temp = 22050;
                break;
            case 3:
                temp = 32000;
                break;
            case 4:
                temp = 44100;
                break;
            case 5:
                temp = 48000;
                break;
        }
        return temp;
    }

    private int byteToInt(byte b) {
        return Integer.parseInt(Integer.toBinaryString(b & 0xff), 2);
    }

    @Override
    protected void decodeStream(MediaFrame frame, AdvancedDevice device) {
        if (m_resArray == null) {
            Loger.d("audiodecode", "----------------The G711 decode type-----------------");
            // Each u-law byte becomes a 16-bit sample. The array is sized once, from the first
            // frame, and is shared across frames, so later frames must be no longer and each
            // decode overwrites the previous frame's output.
            m_resArray = new byte[frame.getlength() * 2];
        }
        G711.decodeUlaw(frame.getbytes(), 0, frame.getlength(), m_resArray);
        frame.setByteArray(m_resArray);
    }
}
