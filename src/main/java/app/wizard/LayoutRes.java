package app.wizard;

/** Layout ids of the wizard screens. */
public abstract class LayoutRes {
    public static final int LAYOUT_LOADING = com.drarano.mydlink.R.layout.wizard_layout_loading;
    public static final int LAYOUT_WIFI_LIST = com.drarano.mydlink.R.layout.wizard_layout_wifi_list;
}
