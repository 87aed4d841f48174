/*
 * Aliases five drawable resource ids from the generated R class under the names the code uses.
 */
package app.ids;

/** Resource ids under the names the code uses. */
public final class DrawableIds {
    public static final int FULLSCREEN_ENTER_ICON = com.drarano.mydlink.R.drawable.fullscreen_enter_icon;
    public static final int FULLSCREEN_EXIT_ICON = com.drarano.mydlink.R.drawable.fullscreen_exit_icon;
    public static final int PAN_DOWN_BUTTON_ALT = com.drarano.mydlink.R.drawable.pan_down_button_alt;
    public static final int PLAY_BUTTON_ALT = com.drarano.mydlink.R.drawable.play_button_alt;
    /**
     * Unlike the four above, this name keeps the resource's lower-case form.
     */
    public static final int list_item_icon = com.drarano.mydlink.R.drawable.list_item_icon;
}
