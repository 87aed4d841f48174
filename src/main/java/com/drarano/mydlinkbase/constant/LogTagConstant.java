/*
 * Tag strings passed to Loger so that related messages, such as thumbnail, connection, audio,
 * video and relay output, can be filtered together.
 */
package com.drarano.mydlinkbase.constant;

public class LogTagConstant {
    public static final String THUMBNAIL_GET = "getThumbnail";//获取缩略图
    public static final String CONNECTION_TAG = "connection";//摄像机的连接状态
    public static final String PUSH2TALK_TAG = "Push2Talk";
    public static final String LIVECONTROLLER = "LiveController";
    public static final String VIDEO_DECODE_TAG = "playvideo";
    public static final String AUDIO_DECODE_TAG = "audiodecode";
    public static final String VIDEO_STREAM = "videoStream";
    public static final String AUDIO_TAG = "audiotag";
    public static final String RELAY_CALLBACK = "RELAY_CALLBACK";
    public static final String RELAY_CONNECTION = "RelayConnection";
    public static final String LOG_TAG = "log";
}
