package com.drarano.mydlink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

import com.drarano.mydlink.R;

/**
 * The loading Progress dialog. The dialog is static and has only one instance.
 * If the caller calls showLoadingProgress many times, it still displays only
 * one dialog
 *
 *
 */
public class LoadingProgressDialog extends Dialog {

    /**
     * The single shared instance behind every show variant. It is null when none has been created
     * yet or after dismissDialog has cleared it.
     */
    private static LoadingProgressDialog progressDialog;

    public LoadingProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    public LoadingProgressDialog(Context context) {
        super(context);
    }

    /**
     * show the loading progress dialog.
     *
     * @param context
     *            Context
     */
    public static void showLoadingProgress(Context context) {
        // Setup runs only when no instance exists. If one is already held, its earlier text,
        // listener and cancel settings stay, the arguments of this call are ignored, and only
        // show() is repeated.
        if (progressDialog == null) {
            progressDialog = new LoadingProgressDialog(context,
                    R.style.custom_loading_progress_dialog);
            progressDialog.setContentView(R.layout.loading_dialog_view);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    // A back-key cancel only dismisses the dialog and keeps the static reference.
                    // The next show call therefore reuses this instance with its first context and
                    // text. Only dismissDialog clears the reference.
                    progressDialog.dismiss();
                }

            });
        }
        progressDialog.show();
    }

    /**
     * show the loading progress dialog.
     *
     * @param context
     *            Context
     * @param content
     *            the text displayed in progress dialog
     */
    public static void showLoadingProgress(Context context, int content) {
        if (progressDialog == null) {
            progressDialog = new LoadingProgressDialog(context,
                    R.style.custom_loading_progress_dialog);
            progressDialog.setContentView(R.layout.loading_dialog_view);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    progressDialog.dismiss();
                }

            });
            // The text view can be looked up only after setContentView has inflated the layout.
            // The content argument must be a string resource id.
            TextView message = (TextView) progressDialog
                    .findViewById(R.id.loading_progress_text);
            message.setText(content);
        }
        progressDialog.show();
    }

    /**
     * show the loading progress dialog.
     *
     * @param context
     *            Context
     * @param listener
     *            the progress dialog's cancel listener.
     */
    public static void showLoadingProgress(Context context,
            OnCancelListener listener) {
        if (progressDialog == null) {
            progressDialog = new LoadingProgressDialog(context,
                    R.style.custom_loading_progress_dialog);
            progressDialog.setContentView(R.layout.loading_dialog_view);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            // The caller's listener is the only cancel handler, so it decides what cancel does.
            // Cancel does not clear the static reference here either.
            progressDialog.setOnCancelListener(listener);
        }
        progressDialog.show();
    }

    /**
     * show the loading progress dialog.
     *
     * @param context
     *            Context
     * @param content
     *            the text to show in background
     * @param listener
     *            a OnCancelListener of LoadingProgressDialog
     */
    public static void showLoadingProgress(Context context, int content,
            OnCancelListener listener) {
        if (progressDialog == null) {
            progressDialog = new LoadingProgressDialog(context,
                    R.style.custom_loading_progress_dialog);
            progressDialog.setContentView(R.layout.loading_dialog_view);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setOnCancelListener(listener);
            TextView message = (TextView) progressDialog
                    .findViewById(R.id.loading_progress_text);
            message.setText(content);
        }
        progressDialog.show();
    }

    /**
     * show the loading progress dialog.
     *
     * @param context
     *            Context
     * @param content
     *            the text to show in background
     * @param cancelable
     *            whether the progress dialog can be canceled by pressing the
     *            back key.
     */
    public static void showLoadingProgress(Context context, String content,
            boolean cancelable) {
        if (progressDialog == null) {
            progressDialog = new LoadingProgressDialog(context,
                    R.style.custom_loading_progress_dialog);
            progressDialog.setContentView(R.layout.loading_dialog_view);
            // Applied only when this call creates the instance. A later call with a different
            // cancelable value does not change it.
            progressDialog.setCancelable(cancelable);
            TextView message = (TextView) progressDialog
                    .findViewById(R.id.loading_progress_text);
            message.setText(content);
        }
        progressDialog.show();
    }

    /**
     * show the loading progress dialog, only of no cancel button.
     *
     * @param context
     *            Context
     */
    public static void showCannotCancelLoadingProgress(Context context) {
        if (progressDialog == null) {
            progressDialog = new LoadingProgressDialog(context,
                    R.style.custom_loading_progress_dialog);
            progressDialog.setContentView(R.layout.loading_dialog_view);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.show();
    }

    /**
     * show the loading progress dialog with a content, only of no cancel
     * button.
     *
     * @param context
     *            Context
     * @param content
     *            the text to show in background
     */
    public static void showCannotCancelLoadingProgress(Context context,
            int content) {
        if (progressDialog == null) {
            progressDialog = new LoadingProgressDialog(context,
                    R.style.custom_loading_progress_dialog);
            progressDialog.setContentView(R.layout.loading_dialog_view);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            TextView message = (TextView) progressDialog
                    .findViewById(R.id.loading_progress_text);
            message.setText(content);
        }
        progressDialog.show();
    }

    /**
     *
     * @return whether the loading progress dialog is being showing
     */
    public static boolean isDialogShowing() {
        // Returns false both when no instance exists and when one is held but hidden, for example
        // after a back-key cancel.
        return progressDialog != null && progressDialog.isShowing();
    }

    /**
     * dismiss the dialog.
     */
    public static void dismissDialog() {
        // Dismisses the dialog and drops the instance, so the next show call builds a new dialog
        // from its own arguments. Does nothing when no instance exists.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

}
