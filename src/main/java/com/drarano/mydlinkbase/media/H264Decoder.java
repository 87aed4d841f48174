package com.drarano.mydlinkbase.media;

/**
 * Loading fails with UnsatisfiedLinkError when the class initializes if the native library is
 * absent. Every entry point is static, and no handle is passed between calls.
 */
public class H264Decoder {
    static {
        System.loadLibrary("H264Android");
    }

    /**
     * initial decoder
     * @param width
     * @param height
     */
    static public native int InitDecoder(int width, int height);

    /**
     * uninit decoder
     */
    static public native int UninitDecoder();

    /**
     * decode nal
     * @param in nal
     * @param insize nal size
     * @param outyuv yuv
     */
    static public native int DecoderNal(byte[] in, int insize, byte[] outyuv);
}
