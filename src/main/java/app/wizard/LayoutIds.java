/*
 * Gathers the wizard's layout resource ids in one abstract holder, so screen code refers to
 * LayoutIds fields instead of the generated R class. Each field copies one R.layout id whose
 * resource name starts with wizard_; nothing is stored or computed beyond that.
 */
package app.wizard;

/** Layout ids of the wizard screens. */
public abstract class LayoutIds {
    /**
     * DeviceUtils.sendRequest looks up the title, prompt, password, OK and cancel views in this
     * layout, so those ids must stay in it.
     */
    public static final int inputDialog = com.drarano.mydlink.R.layout.wizard_input_dialog;
    public static final int apInput = com.drarano.mydlink.R.layout.wizard_ap_input;
    /**
     * Renaming a layout file changes the R field it maps to, so the matching line here has to
     * change too, or the build fails.
     */
    public static final int baseListWizard = com.drarano.mydlink.R.layout.wizard_base_list_wizard;
    public static final int baseWizard = com.drarano.mydlink.R.layout.wizard_base_wizard;
    public static final int baseWizardSimplified = com.drarano.mydlink.R.layout.wizard_base_wizard_simplified;
    public static final int blePinContent = com.drarano.mydlink.R.layout.wizard_ble_pin_content;
    public static final int bleWifiConnect = com.drarano.mydlink.R.layout.wizard_ble_wifi_connect;
    public static final int bleWifiPasswordFragment = com.drarano.mydlink.R.layout.wizard_ble_wifi_password_fragment;
    public static final int connectToWifi = com.drarano.mydlink.R.layout.wizard_connect_to_wifi;
    public static final int deviceBinding = com.drarano.mydlink.R.layout.wizard_device_binding;
    public static final int deviceListItem = com.drarano.mydlink.R.layout.wizard_device_list_item;
    public static final int gdprSignInDualLayout = com.drarano.mydlink.R.layout.wizard_gdpr_sign_in_dual_layout;
    public static final int gdprSignInLayout = com.drarano.mydlink.R.layout.wizard_gdpr_sign_in_layout;
    public static final int layoutExtraView = com.drarano.mydlink.R.layout.wizard_layout_extra_view;
    public static final int layoutNoWifi = com.drarano.mydlink.R.layout.wizard_layout_no_wifi;
    public static final int layoutPowerOn = com.drarano.mydlink.R.layout.wizard_layout_power_on;
    public static final int layoutQrcode = com.drarano.mydlink.R.layout.wizard_layout_qrcode;
    public static final int layoutWifiItem = com.drarano.mydlink.R.layout.wizard_layout_wifi_item;
    public static final int loadingLayout = com.drarano.mydlink.R.layout.wizard_loading_layout;
    public static final int modelListItem = com.drarano.mydlink.R.layout.wizard_model_list_item;
    public static final int noBabyCamLayout = com.drarano.mydlink.R.layout.wizard_no_baby_cam_layout;
    public static final int selectDeviceType = com.drarano.mydlink.R.layout.wizard_select_device_type;
    public static final int selectHwVer = com.drarano.mydlink.R.layout.wizard_select_hw_ver;
    public static final int termsOfUse = com.drarano.mydlink.R.layout.wizard_terms_of_use;
    public static final int turnOnBluetooth = com.drarano.mydlink.R.layout.wizard_turn_on_bluetooth;
    public static final int v = com.drarano.mydlink.R.layout.wizard_layout_v;
    public static final int w = com.drarano.mydlink.R.layout.wizard_layout_w;
    public static final int webPage = com.drarano.mydlink.R.layout.wizard_web_page;
    public static final int wifiItemLayout = com.drarano.mydlink.R.layout.wizard_wifi_item_layout;
    public static final int wizardSetDevicePassword = com.drarano.mydlink.R.layout.wizard_wizard_set_device_password;
    public static final int wpsConnection = com.drarano.mydlink.R.layout.wizard_wps_connection;
}
