/*
 * Parses a text header containing a "Content-Length: " field and sets the buffer's header end and
 * body length.
 */
package app.image.stream;

import app.connection.ByteUtil;

public class ContentLengthParser extends StreamParser {

    private static final byte[] EOI_MARKER = new byte[] {(byte)0xFF, (byte) 0xD9};

    @Override
    public void parseHeader(PacketBuffer buffer, byte[] b2sData) {
        buffer.reset();
        int start = ByteUtil.indexOfBytes(b2sData, "Content-Length: ".getBytes(), 0);

        if (start != -1) {
            // 16 is the length of "Content-Length: ", so start points at the first digit.
            start += 16;
            int end = -1;
            int foo = ByteUtil.indexOfBytes(b2sData, "\r\n".getBytes(), start);
            if (foo != -1) {
                // The header ends at the first blank line after the length line, and end moves
                // past its four bytes of CRLFCRLF.
                end = ByteUtil.indexOfBytes(b2sData, "\r\n\r\n".getBytes(), foo);
                if (end != -1) {
                    end += 4;
                }
            }
            buffer.headerEnd = end;
            if (start >= 0 && buffer.headerEnd >= 0) {
                // The digits run from start to the CRLF that ends the line, so "Content-Length:
                // 512\r\n" gives 512; unparsable text sets length to -1.
                String lenStr = new String(b2sData, start, foo - start);
                try {
                    buffer.length = Integer.parseInt(lenStr);
                } catch (Exception e) {
                    e.printStackTrace();
                    buffer.length = -1;
                }
            }
        }
    }
}
