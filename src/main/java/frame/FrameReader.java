package frame;

import app.image.stream.ChunkBuffer;

import java.io.IOException;
import java.io.InputStream;

public class FrameReader {
    /** Reads length bytes of the stream into the chunk buffer through the scratch array. */
    public static void readInto(InputStream in, ChunkBuffer buf, byte[] scratch, int scratchLength, int length) throws IOException {
        while (length > 0) {
            int n = in.read(scratch, 0, Math.min(scratchLength, length));
            if (n < 0) {
                throw new IOException("end of stream");
            }
            buf.write(scratch, 0, n);
            length -= n;
        }
    }
}
