/*
 * Creates an Android NotificationChannel from an id, a display name and an importance level, which
 * needs API 26 or later.
 */
package app.liveview;

import android.app.NotificationChannel;

public abstract class NotificationChannelHelper {
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
