package com.drarano.mydlinkbase.media;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Wraps a 128-byte, zero-filled, little-endian header; callers fill it through array() or
 * getByteBuffer(). Each getter reads a fixed offset (the id at 0, then shorts at 4 to 12) with an
 * absolute get, so reading never moves the buffer's position. HEADER_ID is the value to compare
 * getHdrId() against.
 */
public class H264Header extends Header{
    public static final int HEADER_ID = 0xFE005E00;
    public final static int HEADER_LENGTH                   = 128;
    
    public H264Header () {
        mHeader = ByteBuffer.wrap(new byte[HEADER_LENGTH]);
        mHeader.order(ByteOrder.LITTLE_ENDIAN);
        Arrays.fill(mHeader.array(), (byte) 0);
    }
    
    public int getHdrId(){
        return mHeader.getInt(0);
    }
    
    public short getHdrLength(){
        return mHeader.getShort(4);
    }
    
    public short getFrameRate() {
        return mHeader.getShort(6);
    }

    public short getFrameWidth() {
        return mHeader.getShort(8);
    }

    public short getFrameHeight() {
        return mHeader.getShort(10);
    }

    public short getBitRate() {
        return mHeader.getShort(12);
    }
}
