/*
 * Callback that receives the clicked View through a single onClick method.
 */
package com.drarano.mydlink.gui.component;

import android.view.View;

public interface ICustomDialogListener {
	public void onClick(View view);
}
