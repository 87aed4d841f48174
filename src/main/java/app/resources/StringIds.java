/*
 * Gives the code names for the string ids of the camera hint: its title, three hint texts and the
 * OK button. Each field copies one value from the imported R class.
 */
package app.resources;

import com.drarano.mydlink.R;

/** Resource ids the code names through StringIds. */
public class StringIds {
    public static final int camera_hint_title = R.string.camera_hint_title;
    public static final int hint_type1_text = R.string.hint_type1_text;
    public static final int hint_type2_text = R.string.hint_type2_text;
    public static final int hint_type3_text = R.string.hint_type3_text;
    public static final int ok_button = R.string.ok_button;
}
