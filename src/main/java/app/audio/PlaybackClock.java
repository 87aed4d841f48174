/*
 * Holds the latest written and played playback times as class-wide seconds and microseconds shared
 * by every thread; each accessor is synchronized on the class, so single reads and writes never
 * interleave.
 */
package app.audio;

public abstract class PlaybackClock {

	private static int writtenSeconds;
	private static int writtenMicros;
	private static int playedSeconds;
	private static int playedMicros;

	public synchronized static int getPlayedSeconds() {
		return playedSeconds;
	}

	public synchronized static int getPlayedMicros() {
		return playedMicros;
	}
	
	public synchronized static void setWrittenSeconds(int writtenSeconds) {
		PlaybackClock.writtenSeconds = writtenSeconds;
	}

	public synchronized static void setWrittenMicros(int writtenMicros) {
		PlaybackClock.writtenMicros = writtenMicros;
	}
}
