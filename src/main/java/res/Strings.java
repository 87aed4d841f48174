/*
 * Copies four string resource ids from the generated R class into fields whose names match the
 * resource names.
 */
package res;

/** Resource ids under the names the code uses. */
public final class Strings {
    public static final int recordSaved = com.drarano.mydlink.R.string.recordSaved;
    public static final int recordNotificationTitle = com.drarano.mydlink.R.string.recordNotificationTitle;
    public static final int notificationChannelId = com.drarano.mydlink.R.string.notificationChannelId;
    public static final int recordNotificationId = com.drarano.mydlink.R.string.recordNotificationId;
}
