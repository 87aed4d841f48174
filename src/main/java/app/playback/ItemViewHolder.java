/*
 * Plain holder that keeps a checkbox, two text views, two image views and a progress bar together
 * in one object.
 */
package app.playback;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ItemViewHolder {

    public CheckBox checkBox;

    public TextView titleView;

    public TextView subtitleView;

    public ImageView thumbView;

    public ImageView playView;

    public ProgressBar progressBar;
}
