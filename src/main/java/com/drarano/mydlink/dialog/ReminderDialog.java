package com.drarano.mydlink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.ReminderDialogListener;

/**
 * To show a reminder dialog, like the alert dialog. but the content is can use
 * update UI. for example, use a countdownTimer to update the text that show
 * remind user how much time in this action. and the dialog is no cancel
 * button,only left and right button
 *
 * @see ReminderDialogListener
 */
public class ReminderDialog extends Dialog implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * These views are found in onCreate, so they are null until the dialog has been shown once.
     */
    protected TextView mTitle;
    protected TextView mMessage;
    protected Button mRightButton;
    protected Button mLeftButton;
    protected CheckBox mCheckBox;
    private String mTitleStr = null;
    private String mContentStr = null;
    /**
     * Must be set. onClick and onCheckedChanged call it without a null check.
     */
    public ReminderDialogListener mListener = null;

    /**
     * @param context
     * @param titleStr
     *            the title of dialog
     * @param contentStr
     *            the content of dialog
     * @param reminderDialogListener
     *            a listener to listen the action of user. should desc what
     *            functional on left button and right button
     * @see ReminderDialogListener
     * @see ReminderDialogListener#onClick(View)
     * @see ReminderDialogListener#onCheckedChanged(android.widget.CompoundButton,
     *      boolean)
     */
    public ReminderDialog(Context context, String titleStr, String contentStr,
            ReminderDialogListener reminderDialogListener) {
        super(context, R.style.popupDialog);
        mTitleStr = titleStr;
        mContentStr = contentStr;
        mListener = reminderDialogListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_reminder_dialog);
        this.setCanceledOnTouchOutside(false);
        initViews();
    }

    private void initViews() {
        mTitle = (TextView) getWindow().findViewById(R.id.customTitle);
        mMessage = (TextView) getWindow().findViewById(R.id.customMessage);
        mRightButton = (Button) getWindow().findViewById(R.id.buttonRight);
        mLeftButton = (Button) getWindow().findViewById(R.id.buttonLeft);
        mCheckBox = (CheckBox) getWindow().findViewById(R.id.remind_me_check);

        // The title and message passed to the constructor are applied here, once per creation of
        // the dialog's views.
        mTitle.setText(mTitleStr);
        mMessage.setText(mContentStr);

        mRightButton.setOnClickListener(this);
        mLeftButton.setOnClickListener(this);
        mCheckBox.setOnCheckedChangeListener(this);
    }

    /**
     * Both buttons share this handler. The listener tells them apart by the View it receives, for
     * example by its id.
     */
    @Override
    public void onClick(View v) {
        mListener.onClick(v);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (!mCheckBox.isChecked()) {
            mCheckBox.setChecked(isChecked);
        }
        // The listener is told of every change, both checking and unchecking.
        mListener.onCheckedChanged(buttonView, isChecked);
    }

}
