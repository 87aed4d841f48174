/*
 * A list row that shows a time-zone name, a GMT label and a checkbox, inflated from
 * time_zone_item. It implements Checkable by forwarding every call to the checkbox, so the checked
 * state lives only in that CheckBox. Getters return the three child views so callers can fill in
 * the text.
 */
package com.drarano.mydlink.gui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;

public class TimeZoneItemView extends FrameLayout implements Checkable {

    /**
     * Kept only so that initView can inflate the layout with it.
     */
    private Context context;

    private TextView timezone_name;

    private TextView timezone_gmt;

    private CheckBox timezone_img;

    public TimeZoneItemView(Context context) {
        super(context);
        this.context = context;
        // Each constructor calls initView right after super, so the child views exist before any
        // Checkable method runs.
        initView();
    }

    public TimeZoneItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public TimeZoneItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        initView();
    }

    private void initView() {
        // Because the layout is attached to this view, v is this frame itself, and the lookups
        // search the views just added.
        View v = LayoutInflater.from(context).inflate(R.layout.time_zone_item, this, true);
        timezone_name = (TextView) v.findViewById(R.id.timezone_name);
        timezone_gmt = (TextView) v.findViewById(R.id.timezone_gmt);
        timezone_img = (CheckBox) v.findViewById(R.id.timezone_img);
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the state on the checkbox, rather than on the frame, keeps isChecked and toggle
        // consistent with what is drawn.
        timezone_img.setChecked(checked);
    }

    @Override
    public boolean isChecked() {
        return timezone_img.isChecked();
    }

    @Override
    public void toggle() {
        timezone_img.toggle();
    }

    public TextView getTimezone_name() {
        return timezone_name;
    }

    public TextView getTimezone_gmt() {
        return timezone_gmt;
    }

    public CheckBox getTimezone_img() {
        return timezone_img;
    }
}
