/*
 * Gives the code names for the view ids of the hint image, the hint text and four option rows.
 * Each field copies one value from the imported R class.
 */
package app.resources;

import com.drarano.mydlink.R;

/** Resource ids the code names through ViewIds. */
public class ViewIds {
    public static final int first_option = R.id.first_option;
    public static final int fourth_option = R.id.fourth_option;
    public static final int hint_image = R.id.hint_image;
    public static final int hint_text = R.id.hint_text;
    public static final int second_option = R.id.second_option;
    public static final int third_option = R.id.third_option;
}
