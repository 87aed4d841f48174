package app.ids;

/** Resource ids under the names the code uses. */
public final class LayoutIds {
    public static final int playback_setting_dialog = com.drarano.mydlink.R.layout.playback_setting_dialog;
}
