/*
 * Holds the display settings for one list row as read by the row views: text, colors, image
 * sources, scales, progress and loading state. Defaults are values the views treat as unset, such
 * as zero resource ids, scale 1.0 and a progress of -1. Alias setters forward to the main setters,
 * and setThumbnail resizes the bitmap it is given before storing it.
 */
package com.drarano.mydlink.adapter;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;

public class ItemData {
    /**
     * Zero means unset for the height and the background fields; the row views then use their
     * layout defaults.
     */
    private int imageHeight = 0;
    private int backgroundResId = 0;
    private int backgroundColor = 0;
    private int padB = 0;
    private int padC = 0;
    /**
     * Multipliers applied to the default sizes of the left image and the right icon; 1.0 keeps the
     * layout size.
     */
    private double imageScale = 1.0;
    private int leftMargin = 0;
    private String text = "";
    private String subText = "";
    private int imageResId = 0;
    private double iconScale = 1.0;
    private boolean progressVisible;
    private boolean subTextVisible = false;
    /**
     * Title color defaults to black.
     */
    private ColorStateList textColor = ColorStateList.valueOf(Color.BLACK);
    /**
     * Stays -1 until a percent is set; the row views print it unchanged.
     */
    private int progressPercent = -1;
    private float subTextSize;
    private ColorStateList subTextColor;
    private String remoteUrl;
    /**
     * The local path starts empty and the remote URL null; with no thumbnail, DownloadItemView
     * then shows its default icon.
     */
    private String localPath = "";
    private Bitmap thumbnail;
    private boolean highlighted = false;
    private boolean loading = false;

    // The names the device lists use for the setters below.
    public void setTitle(String text) { setText(text); }
    public void setSubtitle(String subText) { setSubText(subText); }
    public void setWarningVisible(boolean visible) { setSubTextVisible(visible); }
    public void setIcon(Bitmap bitmap) { setThumbnail(bitmap); }
    public void setIconPath(String url) { setRemoteUrl(url); }
    public void setPhotoPath(String path) { setLocalPath(path); }
    public void setRightIcon(int resId) { setImageResId(resId); }
    public void setBackground(int resId) { setBackgroundResId(resId); }
    public void setProgress(int percent) { setProgressPercent(percent); }
    private boolean arrowVisible;
    public void setArrowVisible(boolean visible) { arrowVisible = visible; }

    public void setProgressVisible(boolean progressVisible) {
        this.progressVisible = progressVisible;
    }

    public void setSubTextVisible(boolean subTextVisible) {
        this.subTextVisible = subTextVisible;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getBackgroundResId() {
        return backgroundResId;
    }

    public String getSubText() {
        return subText;
    }

    public ColorStateList getSubTextColor() {
        return subTextColor;
    }

    public float getSubTextSize() {
        return subTextSize;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public String getRemoteUrl() {
        return remoteUrl;
    }

    public String getLocalPath() {
        return localPath;
    }

    public double getImageScale() {
        return imageScale;
    }

    public int getProgressPercent() {
        return progressPercent;
    }

    public int getImageResId() {
        return imageResId;
    }

    public double getIconScale() {
        return iconScale;
    }

    public boolean getProgressVisible() {
        return progressVisible;
    }

    public boolean getSubTextVisible() {
        return subTextVisible;
    }

    public String getText() {
        return text;
    }

    public int getLeftMargin() {
        return leftMargin;
    }

    public ColorStateList getTextColor() {
        return textColor;
    }

    public boolean getLoading() {
        return loading;
    }

    public void setBackgroundResId(int backgroundResId) {
        this.backgroundResId = backgroundResId;
    }

    public void setSubText(String subText) {
        this.subText = subText;
    }

    /**
     * Scales the bitmap to a 60 dp square using the system display density. At density 2.0, a 200
     * by 100 bitmap gets factors 0.6 and 1.2 and becomes 120 by 120. A bitmap is kept unchanged
     * when either side already matches the target, so 120 by 80 stays as is. A null bitmap clears
     * the thumbnail.
     */
    public void setThumbnail(Bitmap bitmap) {
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            // thumbnails are scaled to 60dp x 60dp
            float size = 60;
            int targetWidth = (int) (Resources.getSystem().getDisplayMetrics().density * size);
            int targetHeight = (int) (size * Resources.getSystem().getDisplayMetrics().density);
            if (width != targetWidth && height != targetHeight) {
                Matrix matrix = new Matrix();
                matrix.postScale((float) targetWidth / width, (float) targetHeight / height);
                // The scaled copy is stored, not the bitmap passed in.
                this.thumbnail = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
                return;
            }
            this.thumbnail = bitmap;
            return;
        }
        this.thumbnail = null;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public void setProgressPercent(int progressPercent) {
        this.progressPercent = progressPercent;
    }

    public void setImageResId(int imageResId) {
        this.imageResId = imageResId;
    }
}
