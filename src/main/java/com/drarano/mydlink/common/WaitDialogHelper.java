/*
 * Manages one app-wide wait dialog, held in a static field and built by HostActivity, which shows
 * a timeout alert if its timeout callback fires. showWaitDialog first discards any current wait
 * dialog, then calls showWaitView, which creates, updates, displays or dismisses the dialog
 * depending on the show flag. The context passed in must be a HostActivity, because both dialogs
 * are created by casting to it.
 */
package com.drarano.mydlink.common;

import res.StringIds;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;

import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.HostActivity;
import app.log.AppLog;

public abstract class WaitDialogHelper {
    private static Dialog alertDialog;
    private static String tag = "MyDialog";
    /**
     * 180000 ms is three minutes. defaultTimeout copies this value when the class loads, so it
     * stays 180000 even if timeoutMs changes later.
     */
    public static int timeoutMs = 180000;
    public static int defaultTimeout = timeoutMs;
    private static DialogView waitDialog;

    public static void showWait(Context context, boolean show, String message) {
        showWaitDialog(context, show, message, 0);
    }

    public static void showWaitDialog(final Context context, boolean show, String message, int sid) {
        // Dropping any existing dialog first sends showWaitView down its create branch, so the new
        // dialog gets this call's message, sid and timeout callback rather than just a message
        // update.
        if (waitDialog != null) {
            if (waitDialog.isDisplayed()) {
                waitDialog.dismiss();
            }
            waitDialog = null;
        }
        showWaitView(context, show, message, sid, new DialogFactory.TimeoutCallback() { // from class: com.drarano.mydlink.common.WaitDialogHelper.1
            @Override // app.dialog.DialogFactory.TimeoutCallback
            public void onTimeout() {
                // The wait dialog is forgotten before the alert appears, so the next show call
                // builds a fresh one.
                WaitDialogHelper.waitDialog = null;
                alertDialog = ((HostActivity) context).createAlertDialog(context.getString(StringIds.TIMEOUT_TITLE), context.getString(StringIds.TIMEOUT_MESSAGE), context.getString(StringIds.TIMEOUT_MESSAGE), new CustomDialog.DialogActionListener() { // from class: com.drarano.mydlink.common.WaitDialogHelper.1.1
                    @Override // app.dialog.CustomDialog.DialogActionListener
                    public void onListItemClick(AdapterView adapterView, View view, int itemId, long itemData) {
                    }

                    @Override // app.dialog.CustomDialog.DialogActionListener
                    public void onViewClick(View view) {
                        // Closing the alert only dismisses it; alertDialog keeps the reference
                        // until the next timeout replaces it.
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                    }

                    @Override // app.dialog.CustomDialog.DialogActionListener
                    public void onCheckedChange(CompoundButton button, boolean isChecked) {
                    }
                }, false);
                alertDialog.show();
            }
        });
    }

    public static void showWaitView(Context context, boolean show, String message, int sid, DialogFactory.TimeoutCallback listener) {
        try {
            if (show) {
                // With show true, an existing dialog only has its message replaced, with null
                // shown as an empty string; its sid and callback stay as they were when it was
                // created.
                if (waitDialog == null) {
                    waitDialog = ((HostActivity) context).createWaitDialog(message, sid, listener);
                } else {
                    waitDialog.updateMessage(message == null ? "" : message);
                }
                if (!waitDialog.isDisplayed()) {
                    waitDialog.display();
                    return;
                }
                return;
            }
            // With show false, a visible dialog is dismissed and the reference cleared; with no
            // dialog, nothing happens.
            if (waitDialog != null) {
                if (waitDialog.isDisplayed()) {
                    waitDialog.dismiss();
                }
                waitDialog = null;
            }
        } catch (Exception e) {
            // Any failure, such as a context that is not a HostActivity, is logged and the
            // reference dropped, so the next call starts over.
            AppLog.logError(tag, "showWaitView", "Exception: " + e.getMessage());
            waitDialog = null;
            e.printStackTrace();
        }
    }
}
