/*
 * Holds the settings for playing one media item: source URL or path, decoder type, source and
 * location kinds, size, looping, auto-play and a timeout. Each field starts with a default and is
 * changed through its setter. Only some fields have getters; code in the same package can read the
 * rest directly.
 */
package com.drarano.media.ui;

import com.drarano.Decoder.Video.DecoderFactory;

import java.util.HashMap;

public class MediaConfig {

    String url = "";
    String path = "";
    int position;
    /**
     * Width and height default to 50 when no setter is called.
     */
    int width = 50;
    int height = 50;
    DecoderFactory.DecoderType decoderType = DecoderFactory.DecoderType.H264;
    SourceType sourceType = SourceType.STREAMING;
    LocationType locationType = LocationType.LOCAL_FILE;
    boolean looping = false;
    boolean autoPlay = false;
    /**
     * The timeout defaults to 30; the shown code gives no unit for it.
     */
    long timeout = 30;
    HashMap extras;

    public enum SourceType { STREAMING, FILE, INPUTSTREAM, FILE_EX };
    public enum ImageFormat { JPEG, PNG };
    public enum LocationType { LOCAL_FILE, RESOURCE_ASSET };

    public long getTimeout() {
        return timeout;
    }

    public DecoderFactory.DecoderType getDecoderType() {
        return decoderType;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public boolean getAutoPlay() {
        return autoPlay;
    }

    public void setPosition(int nPos) {
        position = nPos;
    }

    public void setLooping(boolean bLoop) {
        looping = bLoop;
    }

    public void setUrl(String strUrl) {
        url = strUrl;
    }

    public void setPath(String strPath) {
        path = strPath;
    }

    public void setDecoderType(DecoderFactory.DecoderType type) {
        decoderType = type;
    }

    public void setSourceType(SourceType type) {
        sourceType = type;
    }

    public void setHeight(int nHeight) {
        height = nHeight;
    }

    public void setWidth(int nWidth) {
        width = nWidth;
    }
}
