/*
 * Gives the code names for the string ids used by dialogs and by the Wi-Fi and time-zone pages.
 * Each field copies one value from the imported R class, so a renamed string needs only its
 * right-hand side changed here.
 */
package app.resources;

import com.drarano.mydlink.R;

/** Resource ids the code names through StringRes. */
public class StringRes {
    /**
     * The dialog labels, button labels and error title are separate strings, even where they read
     * alike, such as ok_label here and ok_button in StringIds.
     */
    public static final int alert_dialog_label = R.string.alert_dialog_label;
    public static final int confirm_dialog_button = R.string.confirm_dialog_button;
    public static final int confirm_dialog_message = R.string.confirm_dialog_message;
    /**
     * The encryption page has one title string and one string for each option, AES and TKIP.
     */
    public static final int encryption_aes = R.string.encryption_aes;
    public static final int encryption_title = R.string.encryption_title;
    public static final int encryption_tkip = R.string.encryption_tkip;
    public static final int error_title = R.string.error_title;
    public static final int left_button_label = R.string.left_button_label;
    public static final int ok_label = R.string.ok_label;
    public static final int password_hint = R.string.password_hint;
    public static final int password_title = R.string.password_title;
    public static final int right_button_label = R.string.right_button_label;
    /**
     * One message is shown while saving, one when a save fails and one for a timeout.
     */
    public static final int save_failed_message = R.string.save_failed_message;
    public static final int saving_message = R.string.saving_message;
    /**
     * The security page has one title string and one label for each mode: none, WEP, WPA-PSK and
     * WPA2-PSK.
     */
    public static final int security_none = R.string.security_none;
    public static final int security_title = R.string.security_title;
    public static final int security_wep = R.string.security_wep;
    public static final int security_wpa2_psk = R.string.security_wpa2_psk;
    public static final int security_wpa_psk = R.string.security_wpa_psk;
    /**
     * Each of the SSID and password fields has its own title string and hint string.
     */
    public static final int ssid_hint = R.string.ssid_hint;
    public static final int ssid_title = R.string.ssid_title;
    public static final int timeout_message = R.string.timeout_message;
    public static final int timezone_page_title = R.string.timezone_page_title;
    public static final int wifi_header = R.string.wifi_header;
    public static final int wifi_page_title = R.string.wifi_page_title;
}
