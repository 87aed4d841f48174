/*
 * Holds one playback entry: a title, a param string, a check flag, a thumbnail bitmap and a video
 * type. getThumbnailName derives a thumbnail file name from the param. compareTo orders items by
 * the param read as an integer, largest first.
 */
package com.drarano.mydlink.gui.component;

import android.graphics.Bitmap;

public class PlaybackListItem implements Comparable {
    public String mTitle;
    public String mParam;
    public boolean mCheckFlag;

    private Bitmap mThumbnial;
    private String mVideoType;


    public String getmTitle() {
        return mTitle;
    }

    public void setmTitle(String newmTitle) {
        this.mTitle = newmTitle;
    }

    public String getmParam() {
        return mParam;
    }

    public void setmParam(String newmParam) {
        this.mParam = newmParam;
    }

    public boolean getmCheckFlag() {
        return mCheckFlag;
    }

    public void setmCheckFlag(boolean newmCheckFlag) {
        this.mCheckFlag = newmCheckFlag;
    }

    public String getmVideoType() {
        return mVideoType;
    }

    public void setmVideoType(String newVideoType) {
        this.mVideoType = newVideoType;
    }

    public Bitmap getmThumbnial() {
        return mThumbnial;
    }

    public void setmThumbnial(Bitmap newThumnail) {
        this.mThumbnial = newThumnail;
    }

    public String getThumbnailName() {
        // Replaces every "mp4" in the param with "jpg", so "1234.mp4" becomes "1234.jpg"; returns
        // null when no param is set.
        return mParam != null?mParam.replace("mp4", "jpg") : null;
    }

    public int compareTo(Object o) {
        PlaybackListItem Item = (PlaybackListItem) o;
        // Both params must parse as integers, or parseInt throws. Subtracting this item's value
        // from the other's sorts in descending order: params 5 and 9 give 9 - 5 = 4, so 9 sorts
        // first.
        return Integer.parseInt(Item.getmParam()) - Integer.parseInt(this.getmParam());
    }
}
