/*
 * Gives each layout resource the code inflates a field here, holding the id that the generated R
 * class assigns to the layout file named in its initializer. Some field names match their file
 * exactly, such as brightness_panel_layout and threshold_picker. Others are a camelCase form of
 * the file name, such as clipRow for clip_row, so callers meet both naming styles.
 */
package res;

/** Resource ids under the names the code uses. */
public final class LayoutIds {
    /**
     * Snake_case fields keep the file's own name; renaming such a field changes the name every
     * caller must use.
     */
    public static final int brightness_panel_layout = com.drarano.mydlink.R.layout.brightness_panel_layout;
    /**
     * The field and file names differ only in form: camInfo holds the id of cam_info.
     */
    public static final int camInfo = com.drarano.mydlink.R.layout.cam_info;
    public static final int clipRow = com.drarano.mydlink.R.layout.clip_row;
    public static final int dateListItem = com.drarano.mydlink.R.layout.date_list_item;
    public static final int fullActionDialog = com.drarano.mydlink.R.layout.full_action_dialog;
    public static final int itemButton = com.drarano.mydlink.R.layout.item_button;
    /**
     * Each ...Alt field points at its own layout file, so an item kind and its Alt kind are laid
     * out independently; editing item_button leaves item_button_alt unchanged.
     */
    public static final int itemButtonAlt = com.drarano.mydlink.R.layout.item_button_alt;
    public static final int itemIcon = com.drarano.mydlink.R.layout.item_icon;
    public static final int itemIconAlt = com.drarano.mydlink.R.layout.item_icon_alt;
    public static final int itemInfo = com.drarano.mydlink.R.layout.item_info;
    public static final int itemInfoAlt = com.drarano.mydlink.R.layout.item_info_alt;
    public static final int itemInput = com.drarano.mydlink.R.layout.item_input;
    public static final int itemInputAlt = com.drarano.mydlink.R.layout.item_input_alt;
    public static final int itemList = com.drarano.mydlink.R.layout.item_list;
    public static final int itemProgress = com.drarano.mydlink.R.layout.item_progress;
    public static final int itemProgressAlt = com.drarano.mydlink.R.layout.item_progress_alt;
    public static final int itemSelect = com.drarano.mydlink.R.layout.item_select;
    public static final int itemSelectAlt = com.drarano.mydlink.R.layout.item_select_alt;
    public static final int itemSubject = com.drarano.mydlink.R.layout.item_subject;
    public static final int itemSubjectAlt = com.drarano.mydlink.R.layout.item_subject_alt;
    public static final int listDialog = com.drarano.mydlink.R.layout.list_dialog;
    public static final int listDialogItem = com.drarano.mydlink.R.layout.list_dialog_item;
    public static final int listRow = com.drarano.mydlink.R.layout.list_row;
    public static final int lullabyPanel = com.drarano.mydlink.R.layout.lullaby_panel;
    public static final int messageDialog = com.drarano.mydlink.R.layout.message_dialog;
    public static final int multiview_pager = com.drarano.mydlink.R.layout.multiview_pager;
    public static final int playbackMain = com.drarano.mydlink.R.layout.playback_main;
    /**
     * This field and the two around it hold three separate playback layouts, each in its own file.
     */
    public static final int playbackMainApi35 = com.drarano.mydlink.R.layout.playback_main_api35;
    public static final int playbackMainPage = com.drarano.mydlink.R.layout.playback_main_page;
    public static final int playbackPlayerController = com.drarano.mydlink.R.layout.playback_player_controller;
    public static final int ptzPositionViewer = com.drarano.mydlink.R.layout.ptz_position_viewer;
    public static final int simpleItem = com.drarano.mydlink.R.layout.simple_item;
    public static final int speakerPanel = com.drarano.mydlink.R.layout.speaker_panel;
    public static final int temp_threshold = com.drarano.mydlink.R.layout.temp_threshold;
    public static final int threshold_picker = com.drarano.mydlink.R.layout.threshold_picker;
    public static final int toolbar = com.drarano.mydlink.R.layout.toolbar;
    /**
     * Every initializer names an R field directly, so a layout missing from the resources stops
     * the build rather than failing at run time.
     */
    public static final int topBar = com.drarano.mydlink.R.layout.top_bar;
}
