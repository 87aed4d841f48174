/*
 * Builds warning-style AlertDialogs from a context and button listeners given once at
 * construction, and every dialog from the instance shares them. Both builders use the warning icon
 * and fall back to the warning string for a null title. The dialog is only created, not shown.
 */
package com.drarano.mydlink.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.drarano.mydlink.R;

public class ErrorMsgDialogUtil {
	private Context context;
	private DialogInterface.OnClickListener positiveListener = null;
	private DialogInterface.OnClickListener negativeListener = null;
	
	public ErrorMsgDialogUtil(Context context) {
		this.context = context;
	}

	public ErrorMsgDialogUtil(Context context, DialogInterface.OnClickListener positiveListener) {
		this.context = context;
		this.positiveListener = positiveListener;
	}

	public ErrorMsgDialogUtil(Context context, DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener) {
		this.context = context;
		this.positiveListener = positiveListener;
		this.negativeListener = negativeListener;
	}

	public AlertDialog createMsgDialog(String title, String btn_content, String msg) {
		AlertDialog.Builder Builder = new AlertDialog.Builder(context);
		Builder.setIcon(R.drawable.dialog_warning_icon);
		if (title == null) {
			Builder.setTitle(context.getResources().getString(R.string.warning));
		} else {
			Builder.setTitle(title);
		}
		Builder.setMessage(msg);
		// A null positive listener is allowed; the button still appears, and clicking it just
		// dismisses the dialog.
		Builder.setPositiveButton(btn_content, positiveListener);
		return Builder.create();
	}

	public AlertDialog createMsgDialog(String title, String btn1_content, String btn2_content, String msg) {
		AlertDialog.Builder Builder = new AlertDialog.Builder(context);
		Builder.setIcon(R.drawable.dialog_warning_icon);
		if (title == null) {
			Builder.setTitle(context.getResources().getString(R.string.warning));
		} else {
			Builder.setTitle(title);
		}
		Builder.setMessage(msg);
		Builder.setPositiveButton(btn1_content, positiveListener);
		// The second button uses the negative listener, which stays null unless the three-argument
		// constructor was used.
		Builder.setNegativeButton(btn2_content, negativeListener);
		return Builder.create();
	}
}
