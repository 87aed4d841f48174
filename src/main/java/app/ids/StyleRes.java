package app.ids;

/** Resource ids under the names the code uses. */
public final class StyleRes {
    public static final int setting_dialog = com.drarano.mydlink.R.style.setting_dialog;
}
