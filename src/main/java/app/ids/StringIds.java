/*
 * Gathers string resource ids from the generated R class under the names the code uses, so lookups
 * elsewhere refer to StringIds instead of R. Each constant holds only the id; the text itself is
 * resolved by the platform against the current locale when a caller reads the resource.
 */
package app.ids;

/** Resource ids under the names the code uses. */
public final class StringIds {
    /**
     * Each value is read from the generated R class, so a string removed from the resources makes
     * the build fail here rather than at run time.
     */
    public static final int action_settings = com.drarano.mydlink.R.string.action_settings;
    /**
     * Field names match the resource names exactly, so the matching entry in the strings resources
     * can be found by searching for the field name.
     */
    public static final int browsing_message_stopping = com.drarano.mydlink.R.string.browsing_message_stopping;
    public static final int cancel = com.drarano.mydlink.R.string.cancel;
    public static final int home_title_setting = com.drarano.mydlink.R.string.home_title_setting;
    public static final int pna_browsing_setting_be_recording = com.drarano.mydlink.R.string.pna_browsing_setting_be_recording;
    public static final int pna_browsing_setting_do_mode = com.drarano.mydlink.R.string.pna_browsing_setting_do_mode;
    public static final int pna_browsing_setting_format_name = com.drarano.mydlink.R.string.pna_browsing_setting_format_name;
    public static final int pna_browsing_setting_format_warning = com.drarano.mydlink.R.string.pna_browsing_setting_format_warning;
    public static final int pna_browsing_setting_free = com.drarano.mydlink.R.string.pna_browsing_setting_free;
    public static final int pna_browsing_setting_image_name = com.drarano.mydlink.R.string.pna_browsing_setting_image_name;
    public static final int pna_browsing_setting_meter_name = com.drarano.mydlink.R.string.pna_browsing_setting_meter_name;
    public static final int pna_browsing_setting_rot = com.drarano.mydlink.R.string.pna_browsing_setting_rot;
    public static final int pna_browsing_setting_sending_data = com.drarano.mydlink.R.string.pna_browsing_setting_sending_data;
    public static final int pna_browsing_setting_size1 = com.drarano.mydlink.R.string.pna_browsing_setting_size1;
    public static final int pna_browsing_setting_size2 = com.drarano.mydlink.R.string.pna_browsing_setting_size2;
    public static final int pna_browsing_setting_stop = com.drarano.mydlink.R.string.pna_browsing_setting_stop;
    public static final int pna_browsing_setting_warning = com.drarano.mydlink.R.string.pna_browsing_setting_warning;
}
