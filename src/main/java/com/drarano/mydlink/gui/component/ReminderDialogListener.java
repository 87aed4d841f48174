/*
 * Declares two callbacks, one for view clicks and one for checked-state changes on a compound
 * button.
 */
package com.drarano.mydlink.gui.component;

import android.view.View;
import android.widget.CompoundButton;

public interface ReminderDialogListener {
    public void onClick(View v);

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked);
}
