/*
 * Parses a text header holding a "th:" length field and a "jpeg" token, setting the buffer's
 * header end and length; it returns early, leaving the reset values, when either token or the CRLF
 * after "th:" is missing.
 */
package app.image.stream;

import app.connection.ByteUtil;

public class JpegTypeParser extends StreamParser {

    private static final byte[] EOI_MARKER = new byte[] {(byte)0xFF, (byte) 0xD9};

    @Override
    public void parseHeader(PacketBuffer buffer, byte[] b2sData) {
        buffer.reset();

        int th = ByteUtil.indexOfBytes(b2sData, "th:".getBytes(), 0);
        int seg = -1;
        if(th != -1) {
            seg = ByteUtil.indexOfBytes(b2sData, "\r\n".getBytes(), th);
        }

        if(seg == -1) {
            return;
        }
        int jpeg = ByteUtil.indexOfBytes(b2sData, "jpeg".getBytes(), 0);
        if(jpeg == -1) {
            return;
        }

        int end = ByteUtil.indexOfBytes(b2sData, "\r\n".getBytes(), jpeg);
        // headerEnd lies four bytes past the CRLF after "jpeg", which skips a CRLFCRLF.
        buffer.headerEnd = end == -1 ? -1 : end + 4;
        if (th >= 0 && buffer.headerEnd >= 0) {
            // th + 4 skips "th:" and one more byte; the number runs to the CRLF, and a parse
            // failure gives -1.
            String lenStr = new String(b2sData, th + 4, seg - th - 4);
            try {
                buffer.length = Integer.parseInt(lenStr);
            } catch (Exception e) {
                buffer.length = -1;
            }
        }
    }
}
