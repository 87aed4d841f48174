/*
 * Singleton that fetches a JPEG snapshot from the camera and turns it into an Android Bitmap. It
 * can do this directly, or on a new thread that reports through success and failure callbacks.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.net.HttpConnector;

public class BitmapController extends CameraHttpBase {
    private static BitmapController instance;

    private BitmapController() {
        logTag = "BitmapController";
    }

    /**
     * Returns a Bitmap as it is and decodes a non-empty byte array. Any other object, empty bytes
     * or a decoding exception gives null.
     */
    private Bitmap toBitmap(Object object) {
        try {
            if (object != null && Bitmap.class.isInstance(object)) {
                return (Bitmap) object;
            }
            if (object != null && byte[].class.isInstance(object)) {
                byte[] data = (byte[]) object;
                if (data.length > 0) {
                    return BitmapFactory.decodeByteArray(data, 0, data.length);
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static BitmapController getInstance() {
        if (instance == null) {
            instance = new BitmapController();
        }
        return instance;
    }

    /**
     * callback must not be null. It is called on the worker thread, with onSuccess, or with
     * onFailure when no bitmap could be produced.
     */
    public void getThumbnailAsync(final BitmapCallback callback) {
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = getThumbnail();
                if (bitmap != null) {
                    callback.onSuccess(bitmap);
                } else {
                    callback.onFailure();
                }
                super.run();
            }
        }.start();
    }

    /**
     * Tries /image/jpeg.cgi first and falls back to /image2/jpeg.cgi only when the first gives no
     * bitmap; an exception skips the fallback and returns null.
     */
    public Bitmap getThumbnail() {
        Bitmap bitmap = null;
        try {
            bitmap = toBitmap(performRequest("/image/jpeg.cgi", null, null, HttpConnector.getMethod));
            if (bitmap == null) {
                bitmap = toBitmap(performRequest("/image2/jpeg.cgi", null, null, HttpConnector.getMethod));
            }
        } catch (Exception e) {
            logError("getThumbnail", e);
        }
        return bitmap;
    }

    public interface BitmapCallback {
        void onFailure();

        void onSuccess(Bitmap bitmap);
    }
}
