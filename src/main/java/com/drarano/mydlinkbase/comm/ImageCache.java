/*
 * Holds up to three bitmaps in a first-in, first-out queue, and adding to a full cache evicts the
 * oldest bitmap and hands it back to the caller. The methods are synchronized on the instance, so
 * the full check, eviction and offer in addCache happen as one step.
 */
package com.drarano.mydlinkbase.comm;

import android.graphics.Bitmap;

import com.drarano.mydlinkbase.constant.LogTagConstant;
import com.drarano.mydlinkbase.util.Loger;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * This bitmap image cache only save three bitmaps as a max cache, if always add
 * thumbnail cache, will cover the old one
 */
public class ImageCache {

    private LinkedBlockingQueue<Bitmap> mCacheList = null;
    private static final int MAX_CACHE_SIZE = 3;

    public ImageCache() {
        mCacheList = new LinkedBlockingQueue<Bitmap>(MAX_CACHE_SIZE);
    }

    public ImageCache(int size) {
        mCacheList = new LinkedBlockingQueue<Bitmap>(3);
    }

    public synchronized boolean isFullFilled() {
        return mCacheList.size() == MAX_CACHE_SIZE;
    }

    public synchronized Bitmap addCache(Bitmap bitmap) {
        Bitmap recycledBitmap = null;
        Loger.d(LogTagConstant.THUMBNAIL_GET, "addCache and current cache size is " + mCacheList.size());
        if (isFullFilled()) {
            // The evicted bitmap is returned, not recycled, so the caller decides whether to
            // recycle it.
            recycledBitmap = mCacheList.poll();
        }
        mCacheList.offer(bitmap);
        return recycledBitmap;
    }

    /**
     * Removes and returns the oldest bitmap, or null when empty, so each cached bitmap is handed
     * out once.
     */
    public synchronized Bitmap getCache() {
        if (mCacheList != null) {
            return mCacheList.poll();
        }
        return null;
    }

    public synchronized void recycleCache() {
        if (mCacheList != null && mCacheList.size() > 0) {
            // Recycles each queued bitmap in place; nothing happens when the queue is empty.
            for (Bitmap bitmap : mCacheList) {
                bitmap.recycle();
            }
        }
    }
}
