package com.drarano.mydlinkbase.constant;

public class IntentConstant {
    /**
     * Senders and receivers must use these exact strings. The two keys use different package
     * prefixes.
     */
    public static final String EXTRA_CAMERA_TYPE = "com.drarano.mydlinkbase.intent.extra.CAMERA_TYPE";
    //Start other activity player video resource by the intent mean
    public static final String EXTRA_VIDEO_PLAY_PATH = "com.drarano.mydlink.extra.VIDEO_PLAY_PATH";
}
