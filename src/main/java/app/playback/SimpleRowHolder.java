/*
 * Plain holder with the same two fields as FileRowHolder: a TextView and a CheckBox.
 */
package app.playback;

import android.widget.CheckBox;
import android.widget.TextView;

public class SimpleRowHolder {

    public TextView titleView;

    public CheckBox checkBox;

}
