package res;

import com.drarano.mydlink.R;

/** Resource ids the code names through ColorRes. */
public class ColorRes {
    public static final int arrow_right = R.drawable.arrow_right;
    public static final int icon_arrow = R.drawable.icon_arrow;
    public static final int icon_lock = R.drawable.icon_lock;
    public static final int icon_no_network = R.drawable.icon_no_network;
    public static final int icon_refresh = R.drawable.icon_refresh;
    public static final int radio_checked = R.drawable.radio_checked;
    public static final int radio_unchecked = R.drawable.radio_unchecked;
    public static final int signal_level_1 = R.drawable.signal_level_1;
    public static final int signal_level_2 = R.drawable.signal_level_2;
    public static final int signal_level_3 = R.drawable.signal_level_3;
    public static final int signal_level_4 = R.drawable.signal_level_4;
    public static final int switch_off = R.drawable.switch_off;
    public static final int switch_on = R.drawable.switch_on;
    public static final int toggle_off = R.drawable.toggle_off;
    public static final int toggle_on = R.drawable.toggle_on;
    public static final int viewModeOn = R.color.viewModeOn;
    public static final int viewModeOff = R.color.viewModeOff;
    public static final int ptzModeBackground = R.color.ptzModeBackground;
}
