/*
 * Two-button message dialog whose title, message, cancel and done views are cached from the layout
 * at construction. The left button is the buttonCancel view and the right button is buttonDone,
 * and the text setters follow that mapping. It can be configured directly, as CommonDialogUtils
 * does, or through the nested Builder. The Builder makes the dialog non-closable by outside touch
 * and wraps each button listener so the dialog is dismissed before the caller's OnClickListener
 * runs.
 */
package com.drarano.mydlink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.drarano.mydlink.R;

/**
 * 
 * 双Button提示框
 * <p>
 * 
 */
public class CustomTwoDialog extends Dialog {

    protected TextView mTitle;

    protected TextView mMessage;

    protected Button mDoneButton;

    protected Button mCancelButton;

    protected Context mContext;

    /**
     * Callback for Builder buttons; it receives the dialog as well as the clicked view.
     */
    public interface OnClickListener {
        public void onClick(CustomTwoDialog dialog, View v);
    }

    public static class Builder {
        public final CustomTwoDialog customTwoDialog;

        public Builder(Context context) {
            customTwoDialog = new CustomTwoDialog(context);
            customTwoDialog.initViews();
            customTwoDialog.setCanceledOnTouchOutside(false);
            // This goes through the class's own override, so it only sets outside-touch cancelling
            // and leaves back-key cancelling at the Dialog default.
            customTwoDialog.setCancelable(false);
        }

        public Builder setMessage(String title, String message) {
            customTwoDialog.setMessage(title, message);
            return this;
        }

        public Builder setLeftButton(String text, final OnClickListener listerner) {
            customTwoDialog.getLeftButton().setText(text);
            customTwoDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customTwoDialog.dismiss();
                    // The callback runs after dismiss, so it sees the dialog already closed; a
                    // null listener throws NullPointerException on click.
                    listerner.onClick(customTwoDialog, v);
                }
            });
            return this;
        }

        public Builder setRightButton(String text, final OnClickListener listerner) {
            customTwoDialog.getRightButton().setText(text);
            customTwoDialog.getRightButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    customTwoDialog.dismiss();
                    listerner.onClick(customTwoDialog, v);
                }
            });
            return this;
        }

        /**
         * Returns the same dialog instance on each call; nothing is shown until the caller calls
         * show().
         */
        public CustomTwoDialog create() {
            return customTwoDialog;
        }
    }

    public CustomTwoDialog(Context context) {
        this(context, R.layout.custom_two_button_dialog);
    }

    protected CustomTwoDialog(Context context, int layout) {
        super(context, R.style.popupDialog);
        mContext = context;
        setContentView(layout);
        initViews();
    }

    @Override
    public void setCancelable(boolean flag) {
        // Like the one-button dialog, only outside-touch cancelling changes here.
        setCanceledOnTouchOutside(flag);
    }

    private void initViews() {
        mTitle = (TextView) getWindow().findViewById(R.id.customTitle);
        mMessage = (TextView) getWindow().findViewById(R.id.customMessage);
        mDoneButton = (Button) getWindow().findViewById(R.id.buttonDone);
        mCancelButton = (Button) getWindow().findViewById(R.id.buttonCancel);
    }

    public void setMessage(String title, String message) {
        mTitle.setText(title);
        mMessage.setText(message);
    }

    public void setMessage(String title, String message, String resultCode) {
        mTitle.setText(title);
        // For example, message "Failed" with code "-5" gives "Failed -5".
        mMessage.setText(message + " " + resultCode);

    }

    public void setMessage(int title, int message) {
        mTitle.setText(mContext.getString(title));
        mMessage.setText(mContext.getString(message));
    }

    public void setMessage(int title, int message, String resultCode) {
        mTitle.setText(mContext.getString(title));
        mMessage.setText(mContext.getString(message) + " " + resultCode);
    }

    /**
     * Arguments follow screen position: leftTxt goes to the cancel button and rightTxt to the done
     * button, so (ok, Settings) shows ok on the left.
     */
    public void setButtonText(String leftTxt, String rightTxt) {
        mDoneButton.setText(rightTxt);
        mCancelButton.setText(leftTxt);
    }

    public void setButtonText(int leftTxt, int rightTxt) {
        mDoneButton.setText(mContext.getString(rightTxt));
        mCancelButton.setText(mContext.getString(leftTxt));
    }

    /**
     * "Left" means the buttonCancel view, whatever text it shows.
     */
    public Button getLeftButton() {
        return mCancelButton;
    }

    public Button getRightButton() {
        return mDoneButton;
    }

}
