/*
 * Parses a text header. The length follows "th:", and headerEnd lies four bytes past the CRLF
 * ending that line; then seconds are read from a "-sec:" field and microseconds from a "usec:"
 * field, each up to its CRLF. Any unparsable number becomes -1, and fields whose tokens are
 * missing keep the values reset left.
 */
package app.image.stream;

import app.connection.ByteUtil;
import app.connection.ErrorMessages;

public class ThumbnailHeaderParser extends StreamParser {

    private static final byte[] CRLF = new byte[] {(byte)'\r', (byte)'\n'};
    private static final byte[] JPEG_MARKERS = new byte[] {(byte) 0xFF, (byte) 0xD9, (byte) 0xFF,
            (byte) 0xD9};

    @Override
    public void parseHeader(PacketBuffer buffer, byte[] b2sData) {
        buffer.reset();

        int th = ByteUtil.indexOfBytes(b2sData, "th:".getBytes(), 0);
        if (th != -1) {
            int seg = ByteUtil.indexOfBytes(b2sData, "\r\n".getBytes(), th);
            // The +4 skips a CRLFCRLF closing the line, so a CRLF at 20 gives headerEnd 24.
            buffer.headerEnd = seg == -1 ? -1 : seg + 4;
            if (th >= 0 && buffer.headerEnd >= 0) {
                // th + 4 skips "th:" and one more byte, so "th: 2048" yields 2048.
                String lenStr = new String(b2sData, th + 4, seg - th - 4);
                try {
                    buffer.length = Integer.parseInt(lenStr);
                    ErrorMessages.log("Length = " + buffer.length);
                } catch (Exception e) {
                    buffer.length = -1;
                }
            }

            int segidx = ByteUtil.indexOfBytes(b2sData, "-sec:".getBytes(), 0);
            if (segidx != -1) {
                seg = ByteUtil.indexOfBytes(b2sData, CRLF, segidx);
                if (seg != -1) {
                    // segidx + 6 skips the five-byte "-sec:" and one more byte, so "-sec: 12\r\n"
                    // yields 12.
                    String segStr = new String(b2sData, segidx + 6, seg - segidx - 6);
                    try {
                        buffer.seconds = Integer.parseInt(segStr);
                    } catch (Exception e) {
                        buffer.seconds = -1;
                    }

                    // "usec:" is searched from the start of the data, and only once seconds were
                    // found; its value also begins six bytes after the token.
                    segidx = ByteUtil.indexOfBytes(b2sData, "usec:".getBytes(), 0);
                    if (segidx != -1) {
                        seg = ByteUtil.indexOfBytes(b2sData, CRLF, segidx);
                        if (seg != -1) {
                            String usecStr = new String(b2sData, segidx + 6, seg - segidx - 6);
                            try {
                                buffer.microseconds = Integer.parseInt(usecStr);
                            } catch (Exception e) {
                                buffer.microseconds = -1;
                            }
                        }
                    }
                }
            }
        }
    }
}
