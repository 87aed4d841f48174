/*
 * Holds one process-wide audio timestamp and one video timestamp, each as seconds plus
 * microseconds, in static fields. Every accessor is synchronized on the class, so a value written
 * by one thread is seen by others. Seconds and microseconds are set by separate calls, so a reader
 * can see a pair taken from two different frames.
 */
package com.drarano.mydlinkbase.media;

public class FrameTimeStamp {
	private static int audiosec = 0;
	private static int audiousec = 0;
	private static int videosec = 0;
	private static int videousec = 0;
	
	
	public synchronized static int getAudiosec() {
		return audiosec;
	}
	public synchronized static void setAudiosec(int audiosec) {
		FrameTimeStamp.audiosec = audiosec;
	}
	public synchronized static int getAudiousec() {
		return audiousec;
	}
	public synchronized static void setAudiousec(int audiousec) {
		FrameTimeStamp.audiousec = audiousec;
	}
	public synchronized static int getVideosec() {
		return videosec;
	}
	public synchronized static void setVideosec(int videosec) {
		FrameTimeStamp.videosec = videosec;
	}
	public synchronized static int getVideousec() {
		return videousec;
	}
	public synchronized static void setVideousec(int videousec) {
		FrameTimeStamp.videousec = videousec;
	}
}
