/*
 * Single-button message dialog built on a layout whose customTitle, customMessage and buttonDone
 * views are looked up once in the constructor and cached for the setters. The title and message
 * can be given as text or as string resources, optionally with a result code appended after a
 * space. Callers attach their own click handling through getmDoneButton.
 */
package com.drarano.mydlink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import com.drarano.mydlink.R;

/**
 * 
 * 自定义提示框，用来显示提示消息，包含一个确认按钮
 * <p>
 * 
 */
public class CustomOneDialog extends Dialog {

    protected TextView mTitle;

    protected TextView mMessage;

    protected Button mDoneButton;

    protected Context mContext;

    public CustomOneDialog(Context context) {
        this(context, R.layout.custom_one_button_dialog);
    }

    /**
     * Subclasses may pass another layout, but it must contain the same three ids. Otherwise the
     * cached fields are null and the setters throw NullPointerException.
     */
    protected CustomOneDialog(Context context, int layout) {
        super(context, R.style.popupDialog);
        mContext = context;
        setContentView(layout);
        initViews();
    }

    public void setLayout(int layout) {
        super.setContentView(layout);
    }

    @Override
    public void setCancelable(boolean flag) {
        setCanceledOnTouchOutside(flag);
    }

    private void initViews() {
        mTitle = (TextView) getWindow().findViewById(R.id.customTitle);
        mMessage = (TextView) getWindow().findViewById(R.id.customMessage);
        mDoneButton = (Button) getWindow().findViewById(R.id.buttonDone);
    }

    public void setMessage(String title, String message) {
        mTitle.setText(title);
        mMessage.setText(message);
    }
    
    public void setMessage(String title, String message, String resultCode) {
        mTitle.setText(title);
        // For example, message "Failed" with code "-5" gives "Failed -5"; a null code appends the
        // text null.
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

    public void setButtonText(String txt) {
        mDoneButton.setText(txt);
    }

    public void setButtonText(int txt) {
        mDoneButton.setText(mContext.getString(txt));
    }

    public Button getmDoneButton() {
        return mDoneButton;
    }

}
