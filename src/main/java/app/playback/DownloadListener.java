/*
 * Callbacks through which a download reports that it finished or failed with a status code.
 */
package app.playback;

public interface DownloadListener {

	public abstract void onFinish();

	public abstract void onError(int httpStatus);
}
