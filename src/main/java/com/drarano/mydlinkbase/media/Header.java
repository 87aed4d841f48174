package com.drarano.mydlinkbase.media;

import java.nio.ByteBuffer;

/**
 * Holds the buffer that subclasses allocate. Both accessors expose that same live buffer, so a
 * change made through either one is seen by every user.
 */
public class Header {

    protected ByteBuffer mHeader;

    public ByteBuffer getByteBuffer() {
        return mHeader;
    }

    public byte[] array() {
        return mHeader.array();
    }
}
