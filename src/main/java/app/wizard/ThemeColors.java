/*
 * Two color resource ids that wizard toolbars resolve through getResources().getColor.
 */
package app.wizard;

public abstract class ThemeColors {
    public static final int backgroundColor = 2131099676;
    public static final int titleColor = 2131099679;
}
