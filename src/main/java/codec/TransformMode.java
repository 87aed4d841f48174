package codec;

/** G.711 directions (FORWARD: PCM to u-law, REVERSE: PCM to A-law) and u-law decoding. */
public class TransformMode {
    public static final int FORWARD = 0;
    public static final int REVERSE = 1;

    /** Expands u-law bytes src[offset, offset+length) to 16-bit little-endian PCM in dst. */
    public static int transform(byte[] src, int offset, int length, byte[] dst) {
        int j = 0;
        for (int i = offset; i < offset + length && j + 1 < dst.length; i++) {
            int u = ~src[i] & 0xff;
            int t = (((u & 0x0f) << 3) + 0x84) << ((u & 0x70) >> 4);
            short pcm = (short) ((u & 0x80) != 0 ? 0x84 - t : t - 0x84);
            dst[j++] = (byte) pcm;
            dst[j++] = (byte) (pcm >> 8);
        }
        return j;
    }
}
