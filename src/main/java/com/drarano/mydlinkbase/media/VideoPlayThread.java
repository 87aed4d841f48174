/*
 * Loops taking filled frames from the holder, decoding each as a bitmap, returning the frame to
 * the free pool and drawing the picture. Other threads steer the loop through volatile flags:
 * pauseVideo makes it wait on the camera object, notifyPlay wakes it, and setState(false) wakes
 * and ends it. The frame rate is counted over windows of at least a second and stored on the
 * camera.
 */
package com.drarano.mydlinkbase.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.SurfaceHolder;

import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.util.BitmapUtils;
import com.drarano.mydlinkbase.util.EptzUtil;
import com.drarano.mydlinkbase.widget.VideoSurfaceView;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Draws the JPEG frames of the holder on the surface view (through the e-PTZ matrix while zoomed),
 * keeps the frame rate on the device, reports the first picture as CONNECT_SUCCESS and saves the
 * next picture when a snapshot is asked for.
 */
public class VideoPlayThread extends Thread {
	private VideoSurfaceView surfaceView;
	private AVPlayer.PlayerListener mListener;
	private final AdvancedDevice camera;
	private final MediaFrameHolder frameHolder;
	private EptzUtil mEptz;
	private volatile boolean mRun = true;
	private volatile boolean isWaiting;
	private volatile boolean snapshot;

	public VideoPlayThread(VideoSurfaceView surfaceView, AVPlayer.PlayerListener listener, AdvancedDevice camera, MediaFrameHolder holder) {
		this.surfaceView = surfaceView;
		this.mListener = listener;
		this.camera = camera;
		this.frameHolder = holder;
	}

	/**
	 * The context is not used.
	 */
	public VideoPlayThread(VideoSurfaceView surfaceView, AVPlayer.PlayerListener listener, AdvancedDevice camera, MediaFrameHolder holder, Context context) {
		this(surfaceView, listener, camera, holder);
	}

	public void setListener(AVPlayer.PlayerListener listener) { mListener = listener; }
	public void setmEptz(EptzUtil eptz) { mEptz = eptz; }
	public void changeSurface(VideoSurfaceView surfaceView) { this.surfaceView = surfaceView; }
	public void startSnapshot() { snapshot = true; }
	public void pauseVideo() { isWaiting = true; }

	public void notifyPlay() {
		isWaiting = false;
		// Wakes a loop waiting in run; notify needs the camera's lock.
		synchronized (camera) {
			camera.notify();
		}
	}

	public void setState(boolean run) {
		// Woken first, so a paused loop sees mRun at once instead of after its wait runs out.
		notifyPlay();
		mRun = run;
		interrupt();
	}

	@Override
	public void run() {
		boolean first = true;
		int count = 0;
		long start = System.currentTimeMillis();
		DecimalFormat df = new DecimalFormat("0.0");
		while (mRun) {
			if (isWaiting) {
				synchronized (camera) {
					try {
						// Waits at most 3 s per turn; if the flag is still set after a time-out,
						// frames are still taken and freed, but draw skips them.
						camera.wait(3000);
					} catch (InterruptedException e) {
						// An interrupt from setState loops back to check mRun.
						continue;
					}
				}
			}
			MediaFrame frame = frameHolder.dequeue_filled();
			if (frame == null) continue;
			Bitmap bitmap = BitmapFactory.decodeByteArray(frame.getbytes(), 0, frame.getlength());
			// The frame goes back to the pool as soon as it is decoded, because the bitmap holds
			// its own pixels.
			frameHolder.queue_free(frame);
			// Bytes that don't decode as an image, such as H.264 frames, are dropped.
			if (bitmap == null) continue;
			// The first decoded picture sets the camera's resolution, for example "1280x720",
			// before the success notice.
			if (first) {
				first = false;
				camera.setResolutionWidth(bitmap.getWidth());
				camera.setResolutionHeight(bitmap.getHeight());
				camera.setResolutionInfo(bitmap.getWidth() + "x" + bitmap.getHeight());
				notifyObserver(AppEnum.CONNECT_SUCCESS);
			}
			if (snapshot) {
				snapshot = false;
				saveSnapshot(bitmap);
			}
			draw(bitmap);
			count++;
			long now = System.currentTimeMillis();
			if (now - start >= 1000) {
				// For example, 25 frames in 1040 ms gives 25 * 1000 / 1040 = 24.04, stored as
				// "24.0".
				camera.setFPS(df.format(count * 1000d / (now - start)));
				count = 0;
				start = now;
			}
		}
	}

	private void draw(Bitmap bitmap) {
		// Read once, since changeSurface may replace it from another thread.
		VideoSurfaceView view = surfaceView;
		if (view == null || isWaiting) return;
		SurfaceHolder holder = view.getHolder();
		Canvas c = holder.lockCanvas();
		// There is no canvas while the surface is not ready, so the picture is skipped.
		if (c == null) return;
		try {
			if (mEptz != null && mEptz.isDoingEptz()) {
				mEptz.setShowingBitmap(bitmap);
				c.drawBitmap(bitmap, mEptz.getmMatrix(), null);
			} else {
				// Without e-PTZ, the picture is stretched over the whole view.
				c.drawBitmap(bitmap, null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
			}
		} finally {
			// Posted in finally, so the canvas is released even if drawing throws.
			holder.unlockCanvasAndPost(c);
		}
	}

	private void saveSnapshot(Bitmap bitmap) {
		Date now = new Date();
		// The path is built as <external storage>/mydlink/<device
		// number>/<yyyy-MM-dd>/<HH_mm_ss>.jpg, so two snapshots in the same second get the same
		// name.
		String path = Environment.getExternalStorageDirectory() + "/mydlink/" + camera.getMydlinkno() + "/"
				+ new SimpleDateFormat("yyyy-MM-dd").format(now) + "/" + new SimpleDateFormat("HH_mm_ss").format(now) + ".jpg";
		// The AppEnum that the save returns goes to the listener.
		notifyObserver(BitmapUtils.saveBitmapToSDcard(bitmap, new File(path)));
	}

	private void notifyObserver(AppEnum msg) {
		// Copied to a local, so a concurrent setListener(null) can't clear it between the check
		// and the call.
		AVPlayer.PlayerListener l = mListener;
		if (l != null) l.onListener(msg);
	}
}
