/*
 * Base type for a per-sample encoder that maps one 16-bit PCM sample to an int code.
 */
package com.drarano.mydlinkbase.codec;

abstract class Compressor {

	protected abstract int compress(short pcm);
}
