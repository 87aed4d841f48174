package app.resource2;

/** Resource ids under the names the code uses. */
public final class ColorIds {
    public static final int toolbarBackground = app.R.color.toolbarBackground;
    public static final int toolbarLeftText = app.R.color.toolbarLeftText;
    public static final int toolbarRightText = app.R.color.toolbarRightText;
    public static final int toolbarTitle = app.R.color.toolbarTitle;
}
