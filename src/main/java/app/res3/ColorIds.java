/*
 * Gives the code names for color resource ids from app.R. Each field copies one R.color value, so
 * a renamed color only needs its right-hand side changed here.
 */
package app.res3;

/** Resource ids under the names the code uses. */
public final class ColorIds {
    public static final int b = app.R.color.b;
    public static final int colorDefault = app.R.color.colorDefault;
    public static final int colorSectionText = app.R.color.colorSectionText;
    public static final int colorSelected = app.R.color.colorSelected;
    public static final int subtitleText = app.R.color.subtitleText;
    public static final int timeSection = app.R.color.timeSection;
    public static final int timeline_background = app.R.color.timeline_background;
    public static final int titleText = app.R.color.titleText;
}
