/*
 * Converts 16-bit little-endian PCM bytes into G.711 bytes, one output byte per sample, using a
 * shared A-law or µ-law compressor chosen once at construction.
 */
package com.drarano.mydlinkbase.codec;

public class G711Encoder {
	
	private static Compressor alawcompressor = new ALawCompressor();
	private static Compressor ulawcompressor = new ULawCompressor();
	private Compressor compressor = null;

	public G711Encoder(int type) {
		// Any type other than G711.TYPE_ALAW selects the µ-law compressor.
		compressor = (type == G711.TYPE_ALAW)?alawcompressor:ulawcompressor;
	}
	
	public int encdoe(byte[] pcm, int pcmByteLen, byte[] g711) {
		int pcmIndex = 0;
		int g711Index = 0;
		int g711Len = 0;
		// Zero or negative length returns -1 instead of a count.
		if (pcmByteLen <= 0) {
			return -1;
		}
		short sample = 0;
		// 16-bit little-endian PCM samples, one output byte per sample
		while (pcmIndex < pcmByteLen) {
            // The low byte is masked to stop sign extension, and the high byte's sign carries into
            // the short; for example, bytes 0x34, 0x12 give 0x1234.
            sample = (short)(pcm[pcmIndex] & 0xff);
            sample |= (pcm[pcmIndex + 1] << 8);
            g711[g711Index++] = (byte)compressor.compress(sample);
            g711Len++;
            pcmIndex += 2;
        }
		return g711Len;
	}
}
