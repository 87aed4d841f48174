package app.res3;

/** Resource ids under the names the code uses. */
public final class StyleRes {
    public static final int dialogTheme = com.drarano.mydlink.R.style.dialogTheme;
}
