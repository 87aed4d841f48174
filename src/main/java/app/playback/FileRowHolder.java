/*
 * Plain holder pairing one TextView with one CheckBox reference.
 */
package app.playback;

import android.widget.CheckBox;
import android.widget.TextView;

public class FileRowHolder {
    public TextView titleView;

    public CheckBox checkBox;
}
