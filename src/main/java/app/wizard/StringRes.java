/*
 * Holds a second set of wizard string resource ids, each named after its resource name minus the
 * wizard_ prefix. Every field is a copied R.string id with no text of its own, so a Context must
 * resolve it before display.
 */
package app.wizard;

/** String ids of the wizard screens. */
public abstract class StringRes {
    /**
     * Renaming any of these resources changes the R field it maps to, so the line here must change
     * with it, or the build fails.
     */
    public static final int TITLE_SELECT_WIFI = com.drarano.mydlink.R.string.wizard_TITLE_SELECT_WIFI;
    public static final int TXT_CANCEL_U1 = com.drarano.mydlink.R.string.wizard_TXT_CANCEL_U1;
    public static final int TXT_CONNECT_WIFI = com.drarano.mydlink.R.string.wizard_TXT_CONNECT_WIFI;
    public static final int TXT_INPUT_PASS = com.drarano.mydlink.R.string.wizard_TXT_INPUT_PASS;
    public static final int TXT_NO = com.drarano.mydlink.R.string.wizard_TXT_NO;
    public static final int TXT_NO_WIFI = com.drarano.mydlink.R.string.wizard_TXT_NO_WIFI;
    public static final int TXT_NO_WIFI_CANCEL = com.drarano.mydlink.R.string.wizard_TXT_NO_WIFI_CANCEL;
    public static final int TXT_OK = com.drarano.mydlink.R.string.wizard_TXT_OK;
    public static final int TXT_RETRY_CONTENT = com.drarano.mydlink.R.string.wizard_TXT_RETRY_CONTENT;
    public static final int TXT_TRY_OK = com.drarano.mydlink.R.string.wizard_TXT_TRY_OK;
    public static final int TXT_TRY_TITLE = com.drarano.mydlink.R.string.wizard_TXT_TRY_TITLE;
    public static final int TXT_WIFI_ACCOUNT = com.drarano.mydlink.R.string.wizard_TXT_WIFI_ACCOUNT;
    public static final int TXT_WIFI_MANUAL = com.drarano.mydlink.R.string.wizard_TXT_WIFI_MANUAL;
    public static final int TXT_YES_U = com.drarano.mydlink.R.string.wizard_TXT_YES_U;
    public static final int TXT_YOUR_WIFI_PASS = com.drarano.mydlink.R.string.wizard_TXT_YOUR_WIFI_PASS;
}
