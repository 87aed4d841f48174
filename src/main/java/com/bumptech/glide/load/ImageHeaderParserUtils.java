/*
 * Asks an ordered list of image header parsers for an image's orientation or type and returns the
 * first answer that is not the "unknown" value (-1 for orientation, UNKNOWN for type). The source
 * can be a rewindable file descriptor, an input stream or a byte buffer. Each source is wrapped in
 * a small callback, and the shared loops c (orientation) and g (type) call it once per parser.
 * Between parsers the descriptor and stream sources are put back at their start: the descriptor is
 * rewound and read through a fresh stream, while the input stream is marked once and reset after
 * each parser.
 */
package com.bumptech.glide.load;

import data.ParcelFileDescriptorRewinder;

import pool.ArrayPool;

import decode.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class ImageHeaderParserUtils {
    /**
     * Each parser gets its own buffered stream over the descriptor, so no parser sees bytes
     * already consumed by an earlier one.
     */
    public static int a(List list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool byteArrayPool)
        throws IOException
    {
        return c(list, new f_2() {

            @Override
            public int a(ImageHeaderParser imageheaderparser)
                throws IOException
            {
                InputStream inputstream = null;
                try {
                    // rewindAndGet seeks the descriptor to its start before the stream is built on
                    // it; the buffered wrapper borrows its arrays from byteArrayPool.
                    inputstream = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return imageheaderparser.getOrientation(inputstream, byteArrayPool);
                }
                finally
                {
                    if (inputstream != null)
                    {
                        try {
                            // Close errors are swallowed so they cannot replace the parser's
                            // result or its own exception.
                            inputstream.close();
                        }
                        catch (IOException ioexception) { }
                    }
                    // Rewind the descriptor again so the next reader starts at the beginning
                    parcelFileDescriptorRewinder.rewindAndGet();
                }
            }
        });
    }

    public static int b(List list, InputStream inputstream, final ArrayPool byteArrayPool)
        throws IOException
    {
        // A null stream gives -1 at once, without consulting any parser.
        if (inputstream == null)
        {
            return -1;
        }
        if (!inputstream.markSupported())
        {
            // The wrapper adds mark/reset support, which the per-parser reset below depends on.
            inputstream = new RecyclableBufferedInputStream(inputstream, byteArrayPool);
        }
        // Mark so that each parser can be given the stream from the start
        inputstream.mark(0x500000);
        // A final copy lets the anonymous class capture the stream; the mark above lets a parser
        // read up to 0x500000 (5,242,880) bytes and still reset to the start.
        final InputStream is = inputstream;
        return c(list, new f_2() {

            @Override
            public int a(ImageHeaderParser imageheaderparser)
                throws IOException
            {
                try {
                    return imageheaderparser.getOrientation(is, byteArrayPool);
                }
                finally
                {
                    // Runs even when the parser throws, though the exception still propagates and
                    // ends the loop in c.
                    is.reset();
                }
            }
        });
    }

    /**
     * Stops at the first result other than -1; for parsers answering -1, 6, 3 it returns 6 and
     * never calls the third. An empty list returns -1, and a parser's IOException propagates to
     * the caller.
     */
    private static int c(List list, f_2 intparser)
        throws IOException
    {
        int j = list.size();
        for (int i = 0; i < j; i++)
        {
            int k = intparser.a((ImageHeaderParser)list.get(i));
            if (k != -1)
            {
                return k;
            }
        }

        return -1;
    }

    public static ImageHeaderParser.ImageType d(List list, final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, final ArrayPool byteArrayPool)
        throws IOException
    {
        // Same descriptor handling as a, asking each parser for the type instead of the
        // orientation.
        return g(list, new g_2() {

            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageheaderparser)
                throws IOException
            {
                InputStream inputstream = null;
                try {
                    inputstream = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorRewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                    return imageheaderparser.getType(inputstream);
                }
                finally
                {
                    if (inputstream != null)
                    {
                        try {
                            inputstream.close();
                        }
                        catch (IOException ioexception) { }
                    }
                    // Rewind the descriptor again so the next reader starts at the beginning
                    parcelFileDescriptorRewinder.rewindAndGet();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType e(List list, InputStream inputstream, final ArrayPool byteArrayPool)
        throws IOException
    {
        // A null stream gives UNKNOWN without consulting any parser.
        if (inputstream == null)
        {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputstream.markSupported())
        {
            inputstream = new RecyclableBufferedInputStream(inputstream, byteArrayPool);
        }
        // Mark so that each parser can be given the stream from the start
        inputstream.mark(0x500000);
        final InputStream is = inputstream;
        return g(list, new g_2() {

            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageheaderparser)
                throws IOException
            {
                try {
                    return imageheaderparser.getType(is);
                }
                finally
                {
                    is.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType f(List list, final ByteBuffer buffer)
        throws IOException
    {
        if (buffer == null)
        {
            return ImageHeaderParser.ImageType.UNKNOWN;
        } else
        {
            // The buffer goes to every parser as is; nothing here restores its position between
            // parsers.
            return g(list, new g_2() {

                @Override
                public ImageHeaderParser.ImageType a(ImageHeaderParser imageheaderparser)
                    throws IOException
                {
                    return imageheaderparser.getType(buffer);
                }
            });
        }
    }

    /**
     * Type counterpart of c: the first result other than UNKNOWN wins, and an empty list gives
     * UNKNOWN.
     */
    private static ImageHeaderParser.ImageType g(List list, g_2 typeparser)
        throws IOException
    {
        int j = list.size();
        for (int i = 0; i < j; i++)
        {
            ImageHeaderParser.ImageType imagetype = typeparser.a((ImageHeaderParser)list.get(i));
            if (imagetype != ImageHeaderParser.ImageType.UNKNOWN)
            {
                return imagetype;
            }
        }

        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Callback that lets c run the same loop over any source.
     */
    private interface f_2
    {

        int a(ImageHeaderParser imageheaderparser)
            throws IOException;
    }


    private interface g_2
    {

        ImageHeaderParser.ImageType a(ImageHeaderParser imageheaderparser)
            throws IOException;
    }

}
