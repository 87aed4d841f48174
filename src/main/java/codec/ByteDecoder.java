/*
 * Decodes a byte buffer two bytes at a time: each pair forms a 16-bit code, which goes through a
 * transform shared by all decoders of the same mode, and the low byte of the result is written to
 * dst.
 */
package codec;

public class ByteDecoder {
	private static ShortTransform forwardTransform = new ForwardTransform();
	private static ShortTransform reverseTransform = new ReverseTransform();
	private ShortTransform transform = null;
	
	public ByteDecoder(int mode) {
		transform = (mode == TransformMode.FORWARD) ? forwardTransform: reverseTransform;
	}
	
	public int decode(byte[] src, int size, byte[] dst) {
		int count = 0;
		int i, j;
		
		if (size <= 0) 
			return -1;
		i = 0;
		j = 0;
		while (i < size) {
			// Little-endian pair: src[i] is the low byte and src[i+1] the high byte, so 0x34, 0x12
			// gives 0x1234.
			int src_short = (int) (((src[i+1] << 8) & 0xFF00) | (src[i] & 0xFF));
			dst[j] = (byte)transform.map((short)src_short);
			++count;
			i += 2;
			++j;
		}
		return count;
	}
	
}
