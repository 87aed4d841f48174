/*
 * Background thread that fills in thumbnails for a list of VideoItem entries and posts message 100
 * to the given handler after each one. init must be called before start, since run returns at once
 * otherwise; it supplies the camera, the remote folder, the local thumbnail directory and the
 * target width. For each item whose selected flag is false, run deletes any local copy, then
 * fetches the file from the camera by a snapshot save or, if that fails, a download. It then
 * decodes the file scaled to thumbWidth, with a default image as fallback. A successful fetch sets
 * selected, and cancel stops the work between steps.
 */
package app.playback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import app.camera.CameraCommands;
import app.device.CameraInfo;
import app.log.AppLog;
import app.res.DrawableIds;

import camera.connection.ComponentRegistry;

import com.drarano.mydlink.common.DeviceUtils;

public class ThumbnailThread extends Thread {
    private String TAG = "ThumbnailThread";
    /**
     * Polled by run between steps; once it is set, run returns without posting more messages.
     */
    boolean cancelled = false;
    boolean initialized = false;
    Context context;
    Handler handler;
    List items;
    CameraInfo source;
    String folderPath;
    String thumbDir;
    int thumbWidth;

    public ThumbnailThread(Context context, Handler handler, List items) {
        this.context = context;
        this.handler = handler;
        this.items = items;
    }

    /**
     * Decodes in two passes: a bounds-only pass reads the width, then images wider than thumbWidth
     * are decoded with inSampleSize = width / thumbWidth and shrunk to thumbWidth. For 1280 px and
     * thumbWidth 320 the sample size is 4. Missing files return null, and an exception is logged
     * and returns null unless the bitmap was already decoded.
     */
    protected Bitmap decodeBitmap(String filename) {
        File f = new File(filename);
        if (!f.exists()) {
            return null;
        } else {
            Bitmap sb = null;
            Bitmap bitmap = null;
            try {
                FileInputStream is = new FileInputStream(f);
                Options op = new Options();
                op.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(is, (Rect) null, op);
                // The stream is closed and reopened because the bounds pass has consumed it.
                is.close();
                if (op.outWidth > this.thumbWidth) {
                    int width = op.outWidth;
                    is = new FileInputStream(f);
                    op = new Options();
                    op.inJustDecodeBounds = false;
                    op.inSampleSize = width / this.thumbWidth;
                    if (op.inSampleSize < 1) {
                        op.inSampleSize = 1;
                    }

                    sb = BitmapFactory.decodeStream(is, (Rect) null, op);
                    bitmap = DeviceUtils.shrinkBitmap(this.thumbWidth, sb);
                    is.close();
                } else {
                    is = new FileInputStream(f);
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.TunnelSettings.logStageB(this.TAG, "getBitmapFromFile", e.getMessage());
            }

            // The sampled intermediate is recycled once shrinkBitmap has run; it stays null on the
            // small-image path.
            if (sb != null) {
                sb.recycle();
                System.gc();
            }

            return bitmap;
        }
    }

    /**
     * Falls back to the default thumbnail resource when the file cannot be decoded, and shrinks
     * either result to thumbWidth.
     */
    protected Bitmap decodeOrPlaceholder(String filename) {
        Bitmap bitmap = this.decodeBitmap(filename);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(this.context.getResources(), DrawableIds.defaultThumbnail);
        }

        bitmap = DeviceUtils.shrinkBitmap(this.thumbWidth, bitmap);
        return bitmap;
    }

    public void init(CameraInfo source, String folderPath, String thumbDir, int thumbWidth) {
        this.initialized = true;
        this.source = source;
        this.folderPath = folderPath;
        this.thumbDir = thumbDir;
        this.thumbWidth = thumbWidth;
    }

    public void cancel() {
        this.cancelled = true;
    }

    public void run() {
        while (!this.cancelled) {
            if (!this.initialized) {
                AppLog.TunnelSettings.logStageC(this.TAG, "run", "Trace: ThumbnailThread init = " + this.initialized);
                return;
            }

            try {
                // Commands are looked up once per pass by the camera's device key; when there are
                // none, items are only decoded from local files.
                CameraCommands commands = ComponentRegistry.getInstance().get(this.source.getDeviceKey());

                // Fetch a fresh thumbnail for every item not downloaded yet
                for (int i = 0; i < this.items.size(); ++i) {
                    VideoItem item = (VideoItem) this.items.get(i);
                    String name = DeviceUtils.encodeUri(item.thumbPath);
                    String filename = this.thumbDir + name;
                    if (!item.selected) {
                        try {
                            // Any existing local file is deleted first, so decodeBitmap below
                            // normally finds nothing and a fresh copy is fetched.
                            File f = new File(filename);
                            if (f.exists()) {
                                f.delete();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        Bitmap bitmap = this.decodeBitmap(filename);
                        String remotePath;
                        boolean status;
                        if (bitmap == null && commands != null) {
                            // The remote path is built from the folder and the URI-encoded name;
                            // downloadFile is tried only when saveSnapshot reports failure.
                            remotePath = commands.queryDeviceModel(this.folderPath, name);
                            status = DeviceUtils.saveSnapshot(this.source, remotePath, filename);
                            if (!status) {
                                status = DeviceUtils.downloadFile(this.source, remotePath, filename);
                            }

                            if (this.cancelled) {
                                return;
                            }

                            if (status) {
                                item.selected = true;
                            }

                            AppLog.TunnelSettings.logStageC(this.TAG, "run", "Trace: ThumbnailThread status = " + status);
                            // Even a failed fetch gives the item a bitmap, the default
                            // placeholder, while selected stays false.
                            item.thumbnail = this.decodeOrPlaceholder(filename);
                        } else {
                            // Without commands the item gets the decoded bitmap, which is null
                            // when the file was deleted above.
                            item.thumbnail = bitmap;
                        }

                        if (this.cancelled) {
                            return;
                        }

                        // Posted once per processed item; it is not sent once cancelled.
                        this.handler.sendEmptyMessage(100);
                    }
                }
                // One full pass ends the thread; only an exception loops back to retry the whole
                // list while not cancelled.
                return;
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.TunnelSettings.logStageB(this.TAG, "run", e.getMessage());
            }
        }

    }
}
