/*
 * Collects view ids from the generated R class under the names the code uses, for looking up views
 * and telling clicks apart by id. Each value is the id the build assigns to that resource, so a
 * view missing from the resources fails the build here.
 */
package app.ids;

/** Resource ids under the names the code uses. */
public final class ViewIds {
    /**
     * Upper-case names mirror the resource ids exactly as they are declared in the layouts.
     */
    public static final int ALARM_BUTTON = com.drarano.mydlink.R.id.ALARM_BUTTON;
    public static final int ARROW_MODE_OFF_BUTTON = com.drarano.mydlink.R.id.ARROW_MODE_OFF_BUTTON;
    public static final int ARROW_MODE_ON_BUTTON = com.drarano.mydlink.R.id.ARROW_MODE_ON_BUTTON;
    public static final int BACK_BUTTON = com.drarano.mydlink.R.id.BACK_BUTTON;
    public static final int BRIGHTNESS_BUTTON_2 = com.drarano.mydlink.R.id.BRIGHTNESS_BUTTON_2;
    public static final int FULLSCREEN_BUTTON = com.drarano.mydlink.R.id.FULLSCREEN_BUTTON;
    public static final int LIGHT_BUTTON = com.drarano.mydlink.R.id.LIGHT_BUTTON;
    public static final int LIGHT_MODE_AUTO_BUTTON = com.drarano.mydlink.R.id.LIGHT_MODE_AUTO_BUTTON;
    public static final int LIGHT_MODE_OFF_BUTTON = com.drarano.mydlink.R.id.LIGHT_MODE_OFF_BUTTON;
    public static final int LULLABY_BUTTON_2 = com.drarano.mydlink.R.id.LULLABY_BUTTON_2;
    public static final int MODE_BUTTON_TERTIARY = com.drarano.mydlink.R.id.MODE_BUTTON_TERTIARY;
    public static final int NIGHT_MODE_BUTTON = com.drarano.mydlink.R.id.NIGHT_MODE_BUTTON;
    public static final int PAN_DOWN_BUTTON = com.drarano.mydlink.R.id.PAN_DOWN_BUTTON;
    public static final int PAN_RIGHT_BUTTON = com.drarano.mydlink.R.id.PAN_RIGHT_BUTTON;
    public static final int PLAY_BUTTON = com.drarano.mydlink.R.id.PLAY_BUTTON;
    public static final int SNAPSHOT_BUTTON_2 = com.drarano.mydlink.R.id.SNAPSHOT_BUTTON_2;
    public static final int SPEAKER_BUTTON = com.drarano.mydlink.R.id.SPEAKER_BUTTON;
    /**
     * btn_ok and the two checkbox ids keep their lower-case resource names, which is why they
     * break the upper-case pattern above.
     */
    public static final int btn_ok = com.drarano.mydlink.R.id.btn_ok;
    public static final int checkbox_disabled = com.drarano.mydlink.R.id.checkbox_disabled;
    public static final int checkbox_enabled = com.drarano.mydlink.R.id.checkbox_enabled;
}
