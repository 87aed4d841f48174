/*
 * Wraps a native decoder in the library "decoder501". The constructor loads the library and then
 * creates the native decoder. init hands it a Surface over the view's SurfaceTexture, setData
 * passes raw bytes, pause and resume forward to native code, and close uninitialises and then
 * destroys the decoder.
 */
package com.drarano.Decoder.Video;

import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

public class NtDecoder extends DecoderFactory.Decoder
{
    /**
     * Only read here, in the finalize log message.
     */
    private int mNativeDecoder = 0;

    @Override
    public int init(TextureView textureView, int width, int height)
    {
        Surface surface = new Surface(textureView.getSurfaceTexture());
        int nResult = InitDecoder(surface, width, height);
        return nResult;
    }

    @Override
    public String getDecoderName()
    {
        return GetName();
    }

    public String getDecoderVersion()
    {
        String nVersion = GetVersion();
        Log.i("KJDbg", "Now you are using NtDecoder version " + nVersion);
        return nVersion;
    }

    /**
     * Passes len bytes counted from the start of data.
     */
    public int setData(byte[] data, int len)
    {
        return DecoderNal(data, len);
    }

    @Override
    public int setData(byte[] data, int offset, int len )
    {
        // offset is not passed on to the native decoder
        return setData(data, len);
    }

    @Override
    public void pause()
    {
        PauseVideo();
    }

    @Override
    public void resume()
    {
        ResumeVideo();
    }

    @Override
    public void close()
    {
        // Uninitialise comes before destroy, the reverse of create then init.
        UninitDecoder();
        DestroyDecoder();
    }

    /**
     * load must run first, or the native CreateDecoder call cannot link; its return value is
     * ignored.
     */
    public NtDecoder()
    {
        new DecoderFactory().super();
        load();
        CreateDecoder();
    }

    /**
     * Only logs; the native decoder is released through close.
     */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            super.finalize();
        }
        finally
        {
            Log.w("KJDbg", "NtDecoder.finalize() has work. will destroy NativeDecoder("+  mNativeDecoder + ")");
        }
    }

    /**
     * The system property is set to "true" before loading, so later instances in the same process
     * skip loadLibrary.
     */
    void load()
    {
        String szDecoder = "decoder501";
        String bEnable = System.getProperty(szDecoder, "false");
        if (bEnable.equals("false") && (!szDecoder.equals("DecoderNotSupport")))
        {
            System.setProperty(szDecoder, "true");
            Log.v("KJDbg", "Load library [ " + szDecoder + " ] ...");
            System.loadLibrary(szDecoder);
        }
    }

    private native String GetName();
    private native String GetVersion();
    private native int InitDecoder(Surface surface, int nWidth, int nHeight);
    private native int CreateDecoder();
    private native int DecoderNal(byte[] data, int Size);
    private native void UninitDecoder();
    private native void DestroyDecoder();
    private native void PauseVideo();
    private native void ResumeVideo();
}
