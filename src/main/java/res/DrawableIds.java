package res;

/** Resource ids under the names the code uses. */
public final class DrawableIds {
    public static final int DEFAULT_DEVICE_IMAGE = com.drarano.mydlink.R.drawable.default_device_image;
    public static final int arrow_right = com.drarano.mydlink.R.drawable.arrow_right;
    public static final int defaultImage = com.drarano.mydlink.R.drawable.default_image;
    public static final int defaultThumbnail = com.drarano.mydlink.R.drawable.default_thumbnail;
    public static final int dialogButtonBackground = com.drarano.mydlink.R.drawable.dialog_button_background;
    public static final int iconMask = com.drarano.mydlink.R.drawable.icon_mask;
    public static final int iconOff = com.drarano.mydlink.R.drawable.icon_off;
    public static final int iconOn = com.drarano.mydlink.R.drawable.icon_on;
    public static final int info_button_background = com.drarano.mydlink.R.drawable.info_button_background;
    public static final int loopAll = com.drarano.mydlink.R.drawable.loop_all;
    public static final int loopAllOnce = com.drarano.mydlink.R.drawable.loop_all_once;
    public static final int loopSingle = com.drarano.mydlink.R.drawable.loop_single;
    public static final int loopSingleOnce = com.drarano.mydlink.R.drawable.loop_single_once;
    public static final int lullabyPlay = com.drarano.mydlink.R.drawable.lullaby_play;
    public static final int lullabyStop = com.drarano.mydlink.R.drawable.lullaby_stop;
    public static final int motionIcon = com.drarano.mydlink.R.drawable.motion_icon;
    public static final int page_dot_background = com.drarano.mydlink.R.drawable.page_dot_background;
    public static final int pausedBackground = com.drarano.mydlink.R.drawable.paused_background;
    public static final int playingBackground = com.drarano.mydlink.R.drawable.playing_background;
    public static final int ptzBase = com.drarano.mydlink.R.drawable.ptz_base;
    public static final int ptzDot = com.drarano.mydlink.R.drawable.ptz_dot;
    public static final int ptzPan = com.drarano.mydlink.R.drawable.ptz_pan;
    public static final int soundIcon = com.drarano.mydlink.R.drawable.sound_icon;
    public static final int soundLevelHandle = com.drarano.mydlink.R.drawable.sound_level_handle;
    public static final int sound_button_background = com.drarano.mydlink.R.drawable.sound_button_background;
    public static final int switch_off = com.drarano.mydlink.R.drawable.switch_off;
    public static final int switch_on = com.drarano.mydlink.R.drawable.switch_on;
    public static final int timer15 = com.drarano.mydlink.R.drawable.timer15;
    public static final int timer30 = com.drarano.mydlink.R.drawable.timer30;
    public static final int timer45 = com.drarano.mydlink.R.drawable.timer45;
    public static final int timer60 = com.drarano.mydlink.R.drawable.timer60;
    public static final int timerForever = com.drarano.mydlink.R.drawable.timer_forever;
    public static final int toolbarIcon = com.drarano.mydlink.R.drawable.toolbar_icon;
    public static final int toolbarRightIcon = com.drarano.mydlink.R.drawable.toolbar_right_icon;
}
