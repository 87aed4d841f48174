/*
 * Finds audio frame headers in received byte buffers and decodes their payloads to PCM.
 * readHeader() searches for a four-byte marker, copies the 40 header bytes after it into
 * acsHeader, fills the caller's FrameHeader, and publishes the format in the static
 * AudioPlayThread.audioFormat. decodeStream() then reads that stored format to choose G.72x or
 * G.711 u-law decoding, so it depends on readHeader() having parsed the matching frame first.
 * Decoding happens only for APPRO and NIPCA cameras; other types leave the frame as it was.
 * releaseDecoder() frees the G.72x decoder if it was ever set up.
 */
package com.drarano.mydlinkbase.media;

import com.drarano.mydlink.util.ByteArrayUtil;
import com.drarano.mydlinkbase.codec.G711;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.util.Loger;

public class DlinkPCMParser extends StreamParser{
    /**
     * Read as a little-endian int, these four bytes equal 0xF6010000, the header id that
     * DgtalkieUpStream puts in outgoing audio headers.
     */
    private static final byte[] frameheader = { 0x00, 0x00, 0x01, (byte) 0xF6 };
    private AudioHeader acsHeader = new AudioHeader();
    private short[] m_decodeBuffer = new short[1024];
    private byte[] m_resArray = null;
    private G72x g72x = null;

    @Override
    public void readHeader(FrameHeader frame, byte[] buff) {
        frame.reset();
        int length_header = ByteArrayUtil.byteArrayIndexof(buff, frameheader, 0);
        if (length_header != -1) {
            // The whole 40-byte header must lie inside buff. For example, in a 100-byte buffer a
            // marker at 70 leaves 30 bytes, so pos becomes -1; a marker at 10 gives pos 50, where
            // the payload starts.
            if (buff.length - length_header >= 40) {
                // Copying straight into acsHeader's backing array makes the getters below read
                // this frame's values, because they read from that array.
                System.arraycopy(buff, length_header, acsHeader.getByteBuffer().array(), 0, 40);
                AudioPlayThread.audioFormat = acsHeader.getFormat();
                length_header += 40;
                frame.count = acsHeader.getDataLength();
                frame.second = acsHeader.getTimeSec();
                frame.microSecond = acsHeader.getTimeUSec();
                frame.channel  = acsHeader.getChannels();
                frame.rate    = acsHeader.getSampleRate();
                frame.bit    = acsHeader.getSampleBits();
            } else {
                length_header = -1;
            }
            frame.pos = length_header;
        }
    }

    private int countSec(byte rfirst, byte rsecond, byte rthird, byte rforth) {
        return (byteToInt(rforth) << 24) + (byteToInt(rthird) << 16) + (byteToInt(rsecond) << 8) + byteToInt(rfirst);
    }

    /**
     * The four bytes are joined little-endian; only 512 or 1024 are accepted, and any other length
     * returns -1.
     */
    private int countLength(byte rfirst, byte rsecond, byte rthird, byte rforth) {
        int length = (byteToInt(rforth) << 24) + (byteToInt(rthird) << 16) + (byteToInt(rsecond) << 8) + byteToInt(rfirst);
        Loger.d("Length = " + length);
        if (length == 1024) {
            return 1024;
        } else if (length == 512) {
            return 512;
        } else {
            return -1;
        }
    }

    private int countPlayPara(byte upd, byte downd) {
        return (byteToInt(downd) << 8) + byteToInt(upd);
    }

    private int byteToInt(byte b) {
        // Masking with 0xff and parsing the binary string back yields the byte as an unsigned
        // value from 0 to 255; for example, (byte) 0xF6 gives 246.
        return Integer.parseInt(Integer.toBinaryString(b & 0xff), 2);
    }

    @Override
    protected void decodeStream(MediaFrame frame, AdvancedDevice device) {
        if (device.get_camera_type() == CameraType.APPRO
                || device.get_camera_type() == CameraType.NIPCA) {
            int codecType = acsHeader.getFormat();
            if (codecType == 0) {
                // The G.72x decoder is created and initialised once, on the first format-0 frame,
                // and reused for later frames.
                if (g72x == null) {
                    Loger.d("audiodecode", "----------------The G72x decode type-----------------");
                    g72x = new G72x(3);
                    g72x.g72xInit(32000, 0, 1);
                }
                g72x.g72xDecode(m_decodeBuffer, frame.getbytes(), 512);
                frame.setByteArray(convertShortArrToByteArr(m_decodeBuffer));
            } else {
                if (m_resArray == null) {
                    Loger.d("audiodecode", "----------------The other decode type-----------------");
                    // Each u-law byte expands to a 16-bit sample, hence twice the length. The
                    // array is sized from the first frame only and is shared by every frame it is
                    // handed to, so later frames must be no longer, and each decode overwrites the
                    // previous frame's output.
                    m_resArray = new byte[frame.getlength() * 2];
                }
                G711.decodeUlaw(frame.getbytes(), 0, frame.getlength(), m_resArray);
                frame.setByteArray(m_resArray);
            }
        }
    }

    @Override
    protected void releaseDecoder() {
        if (g72x != null && g72x.hasInit()) {
            g72x.g72xRelease();
        }
    }
}
