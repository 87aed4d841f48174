/*
 * Lazily created singleton that maps a device's model string to an ImageCache, so devices with the
 * same model share one entry. cleanCache recycles the bitmaps of every cache and then empties the
 * map. None of the methods are synchronized.
 */
package com.drarano.mydlinkbase.comm;

import com.drarano.mydlink.entity.Device;
import com.drarano.mydlinkbase.constant.LogTagConstant;
import com.drarano.mydlinkbase.util.Loger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ImageCacheManager {

    private static ImageCacheManager sCacheManager = null;
    private HashMap<String, ImageCache> mDeviceCacheMap = new HashMap<String, ImageCache>();

    public static ImageCacheManager getInstance() {
        if (sCacheManager == null) {
            sCacheManager = new ImageCacheManager();
        }
        return sCacheManager;
    }

    public ImageCache addCache(Device device, ImageCache cache) {
        if (device != null && cache != null) {
            // Returns the cache previously mapped to this model, if any, which the caller must
            // recycle itself; a null device or cache adds nothing.
            return mDeviceCacheMap.put(device.getDeviceModel(), cache);
        }
        return null;
    }

    /**
     * Returns null whatever was removed, and the removed cache's bitmaps are not recycled here.
     */
    public ImageCache removeCache(Device device) {
        if (device != null) {
            mDeviceCacheMap.remove(device.getDeviceModel());
        }
        return null;
    }

    public ImageCache getCache(Device device) {
        if (device != null) {
            return mDeviceCacheMap.get(device.getDeviceModel());
        }
        return null;
    }

    public void cleanCache() {
        if (!mDeviceCacheMap.isEmpty()) {
            int deviceRecycleBitmapMum = 0;
            Set<Map.Entry<String, ImageCache>> sets =
                    mDeviceCacheMap.entrySet();
            for (Map.Entry<String, ImageCache> entry : sets) {
                ImageCache cache = entry.getValue();
                // Counts caches visited, only for the log line.
                deviceRecycleBitmapMum++;
                Loger.d(LogTagConstant.THUMBNAIL_GET, "Cache manager recycle bitmap number is "
                        + deviceRecycleBitmapMum);
                cache.recycleCache();
            }
            // Clearing after the loop, not inside it, keeps the map unchanged while its entry set
            // is being iterated.
            mDeviceCacheMap.clear();
        }
    }
}
