package frame;

/** The status block a framed stream sends on channel 128 in place of a frame. */
public class HeaderBuffer {
    private final byte[] bytes = new byte[12];

    public byte[] getBytes() {
        return bytes;
    }
}
