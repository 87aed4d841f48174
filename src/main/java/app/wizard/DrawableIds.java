package app.wizard;

/** Drawable ids of the wizard screens. */
public abstract class DrawableIds {
    public static final int iconPasswordHidden = com.drarano.mydlink.R.drawable.wizard_icon_password_hidden;
    public static final int iconPasswordShown = com.drarano.mydlink.R.drawable.wizard_icon_password_shown;
}
