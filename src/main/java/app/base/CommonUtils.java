/*
 * Static helpers: one truncates a timestamp to midnight in the default time zone, the other picks
 * a device icon bitmap by trying two image-cache keys before falling back to a bundled drawable.
 */
package app.base;

import app.net.ImageLoader;

import app.res3.DrawableRes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Calendar;

public abstract class CommonUtils {

    public static long startOfDay(long dateInMilliseconds) {
        Calendar calendar = Calendar.getInstance();
        // A zero or negative input leaves the calendar at the current time, so startOfDay(0) gives
        // the start of today.
        if (dateInMilliseconds > 0) {
            calendar.setTimeInMillis(dateInMilliseconds);
        }

        Calendar calendar2 = Calendar.getInstance();
        // The six-argument set does not touch milliseconds, so they are cleared here; without
        // this, the current time's milliseconds would leak into the result.
        calendar2.set(Calendar.MILLISECOND, 0);
        calendar2.set(
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DATE),
                0, 0, 0
        );
        long time = calendar2.getTimeInMillis();
        return time;
    }

    public static Bitmap loadDeviceIcon(Context context, String str, String str2) {
        // The first key comes from the second argument with colons removed and lowercased, for
        // example "AA:BB:01" becomes "aabb01".
        String nr = str2.replace(":", "").toLowerCase();
        Bitmap imageCached = ImageLoader.getInstance(context).getCached(nr);
        if (imageCached != null) {
            return imageCached;
        }
        // The second key comes from the first argument with hyphens turned into underscores and
        // lowercased, for example "Cam-X1" becomes "cam_x1".
        String nr2 = str.replace("-", "_").toLowerCase();
        Bitmap imageCached2 = ImageLoader.getInstance(context).getCached(nr2);
        if (imageCached2 != null) {
            return imageCached2;
        }
        // Used when neither key is cached.
        return BitmapFactory.decodeResource(context.getResources(), DrawableRes.DEFAULT_ICON);
    }


}
