/*
 * Gives the code names for layout resource ids. Each constant copies one R.layout value from the
 * imported R class, so screens inflate layouts through these names. Renaming a layout resource
 * means changing only the matching right-hand side here.
 */
package app.res;

import com.drarano.mydlink.R;

/** Resource ids the code names through LayoutIds. */
public class LayoutIds {
    /**
     * TOOLBAR_LAYOUT, toolbar, titleBar and custom_title_bar each point at a different layout, not
     * one shared resource.
     */
    public static final int TOOLBAR_LAYOUT = R.layout.toolbar_layout;
    public static final int camera_list = R.layout.camera_list;
    public static final int camera_list_item = R.layout.camera_list_item;
    public static final int camera_list_landscape = R.layout.camera_list_landscape;
    public static final int camera_login = R.layout.camera_login;
    /**
     * change_password and change_password_land are separate resources, as are firmware and
     * firmware_land; the caller decides which of the two to inflate.
     */
    public static final int change_password = R.layout.change_password;
    public static final int change_password_land = R.layout.change_password_land;
    public static final int custom_title_bar = R.layout.custom_title_bar;
    public static final int dialog_edit_name = R.layout.dialog_edit_name;
    public static final int dialog_snapshot = R.layout.dialog_snapshot;
    public static final int firmware = R.layout.firmware;
    public static final int firmware_land = R.layout.firmware_land;
    public static final int fragmentMultiview = R.layout.fragment_multiview;
    public static final int liveview_plus = R.layout.liveview_plus;
    public static final int nav_bar_land = R.layout.nav_bar_land;
    public static final int playbackVideo = R.layout.playback_video;
    /**
     * playback_time_item, playback_time_list and playback_time_list_v35 are three distinct
     * layouts.
     */
    public static final int playback_time_item = R.layout.playback_time_item;
    public static final int playback_time_list = R.layout.playback_time_list;
    public static final int playback_time_list_v35 = R.layout.playback_time_list_v35;
    /**
     * remove_device and remove_device_extender are separate layouts.
     */
    public static final int remove_device = R.layout.remove_device;
    public static final int remove_device_extender = R.layout.remove_device_extender;
    public static final int sound_detection = R.layout.sound_detection;
    public static final int titleBar = R.layout.title_bar;
    public static final int toolbar = R.layout.toolbar;
    public static final int toolbar_tabs = R.layout.toolbar_tabs;
}
