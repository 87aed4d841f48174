/*
 * Subclasses receive a decoded Bitmap through onBitmap once a download task produces one.
 */
package app.download;

import android.graphics.Bitmap;

public abstract class BitmapCallback {
    abstract public void onBitmap(Bitmap bitmap);
}
