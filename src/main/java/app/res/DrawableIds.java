/*
 * Gives the code names for drawable resource ids. Each constant copies one R.drawable value from
 * the imported R class, so callers refer to icons through these names. When a drawable is renamed,
 * only the right-hand side here has to change.
 */
package app.res;

import com.drarano.mydlink.R;

/** Resource ids the code names through DrawableIds. */
public class DrawableIds {
    /**
     * The light-mode images: three levels and an off state, each a separate drawable.
     */
    public static final int LIGHT_MODE_1 = R.drawable.light_mode_1;
    public static final int LIGHT_MODE_2 = R.drawable.light_mode_2;
    public static final int LIGHT_MODE_3 = R.drawable.light_mode_3;
    public static final int LIGHT_MODE_OFF = R.drawable.light_mode_off;
    /**
     * The microphone images come in four variants, on or off crossed with enabled or disabled, and
     * each is its own resource.
     */
    public static final int MIC_OFF_DISABLED = R.drawable.mic_off_disabled;
    public static final int MIC_OFF_ENABLED = R.drawable.mic_off_enabled;
    public static final int MIC_ON_DISABLED = R.drawable.mic_on_disabled;
    public static final int MIC_ON_ENABLED = R.drawable.mic_on_enabled;
    public static final int RECORD_ICON = R.drawable.record_icon;
    /**
     * The talk button has two images, active and idle.
     */
    public static final int TALK_ACTIVE = R.drawable.talk_active;
    public static final int TALK_IDLE = R.drawable.talk_idle;
    public static final int camera_icon = R.drawable.camera_icon;
    public static final int defaultThumbnail = R.drawable.default_thumbnail;
    public static final int ic_arrow_right = R.drawable.ic_arrow_right;
    /**
     * The toggle and status images come in pairs, with one resource for each state.
     */
    public static final int ic_toggle_off = R.drawable.ic_toggle_off;
    public static final int ic_toggle_on = R.drawable.ic_toggle_on;
    public static final int pauseIcon = R.drawable.pause_icon;
    public static final int playIcon = R.drawable.play_icon;
    public static final int refresh_icon = R.drawable.refresh_icon;
    public static final int status_offline = R.drawable.status_offline;
    public static final int status_online = R.drawable.status_online;
    /**
     * The fullscreen enter and exit icons are separate drawables, so the caller picks one for each
     * state.
     */
    public static final int FULLSCREEN_ENTER_ICON = R.drawable.fullscreen_enter_icon;
    public static final int FULLSCREEN_EXIT_ICON = R.drawable.fullscreen_exit_icon;
    public static final int PAN_DOWN_BUTTON_ALT = R.drawable.pan_down_button_alt;
    public static final int PLAY_BUTTON_ALT = R.drawable.play_button_alt;
}
