/*
 * Gives the code names for layout resource ids from app.R, so code inflates layouts through this
 * class and not through R directly. Each field copies one R.layout value. Several screens have two
 * or more entries, and each entry points at its own resource rather than sharing one, so the
 * calling code chooses which one to inflate. Renaming a layout resource means changing only the
 * matching right-hand side here.
 */
package app.res3;

/** Resource ids under the names the code uses. */
public final class LayoutRes {
    public static final int C = app.R.layout.c_upper;
    public static final int D = app.R.layout.d_upper;
    public static final int I = app.R.layout.i_upper;
    public static final int J = app.R.layout.j_upper;
    public static final int K = app.R.layout.k_upper;
    public static final int L = app.R.layout.l_upper;
    public static final int cloudEventTrigger = app.R.layout.cloud_event_trigger;
    public static final int d = app.R.layout.d;
    /**
     * datePickerLayout and date_picker_dialog point at two different layouts, while
     * timePickerDialog has just one entry.
     */
    public static final int datePickerLayout = app.R.layout.date_picker_layout;
    public static final int date_picker_dialog = app.R.layout.date_picker_dialog;
    public static final int deviceDropdownItem = app.R.layout.device_dropdown_item;
    public static final int deviceItem = app.R.layout.device_item;
    /**
     * The first-time tip, first-use and trim-mode guide dialogs each have their own layout.
     */
    public static final int dialogFirstTimeTip = app.R.layout.dialog_first_time_tip;
    public static final int dialogFirstUse = app.R.layout.dialog_first_use;
    public static final int dialogTrimModeGuide = app.R.layout.dialog_trim_mode_guide;
    public static final int eventItemLayout = app.R.layout.event_item_layout;
    public static final int firstTimelineTip = app.R.layout.first_timeline_tip;
    /**
     * The clip-save screen has a normal layout and a compact one, and they are two separate ids.
     */
    public static final int fragmentClipSave = app.R.layout.fragment_clip_save;
    public static final int fragmentClipSaveCompact = app.R.layout.fragment_clip_save_compact;
    public static final int fragmentClipTrim = app.R.layout.fragment_clip_trim;
    public static final int fragmentIntro = app.R.layout.fragment_intro;
    public static final int fragmentPlayback = app.R.layout.fragment_playback;
    public static final int fragmentTimeline = app.R.layout.fragment_timeline;
    public static final int fragmentTrimMode = app.R.layout.fragment_trim_mode;
    /**
     * itemOrder and itemOrderTablet are separate layouts for an order row, and layoutOrders and
     * layoutOrdersSimple are separate layouts for the order list.
     */
    public static final int itemOrder = app.R.layout.item_order;
    public static final int itemOrderTablet = app.R.layout.item_order_tablet;
    /**
     * The clip player has a full layout and a simple one, and each has its own id.
     */
    public static final int layoutClipPlayer = app.R.layout.layout_clip_player;
    public static final int layoutClipPlayerSimple = app.R.layout.layout_clip_player_simple;
    public static final int layoutCloudPage = app.R.layout.layout_cloud_page;
    public static final int layoutItem = app.R.layout.layout_item;
    public static final int layoutItemAlt = app.R.layout.layout_item_alt;
    public static final int layoutOrders = app.R.layout.layout_orders;
    public static final int layoutOrdersSimple = app.R.layout.layout_orders_simple;
    public static final int layoutShowClip = app.R.layout.layout_show_clip;
    /**
     * layoutTab and layoutTabCloud are distinct tab layouts.
     */
    public static final int layoutTab = app.R.layout.layout_tab;
    public static final int layoutTabCloud = app.R.layout.layout_tab_cloud;
    /**
     * The subscription page has a main layout and an alternative one, and each is its own
     * resource.
     */
    public static final int manageSubscriptionAltLayout = app.R.layout.manage_subscription_alt_layout;
    public static final int manageSubscriptionLayout = app.R.layout.manage_subscription_layout;
    public static final int nvrPageRouter = app.R.layout.nvr_page_router;
    public static final int searchEventLayout = app.R.layout.search_event_layout;
    public static final int timePickerDialog = app.R.layout.time_picker_dialog;
    public static final int y = app.R.layout.y;
}
