package icons;

/** Resource ids under the names the code uses. */
public final class AppIcons {
    public static final int notificationSmall = com.drarano.mydlink.R.drawable.notification_small;
    public static final int notificationLarge = com.drarano.mydlink.R.drawable.notification_large;
}
