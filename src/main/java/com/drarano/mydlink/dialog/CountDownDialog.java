/*
 * Shows a non-cancelable loading dialog whose text counts down and which dismisses itself when its
 * timer ends. Callers set the duration with setShowTime before show(). show() writes the first
 * label and starts a CountTimer that ticks every 1000 ms, relabels the dialog with the remaining
 * whole seconds and dismisses it in onFinish.
 */
package com.drarano.mydlink.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

import com.drarano.mydlink.R;

public class CountDownDialog extends Dialog {

    private TextView msgTxt;

    private int mShowTime;

    public CountDownDialog(Context context) {
        super(context, R.style.custom_loading_progress_dialog);
        // Neither outside touches nor the back key close it, so it closes through the timer's
        // onFinish or an explicit dismiss.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        setContentView(R.layout.loading_dialog_view);

        msgTxt = (TextView)findViewById(R.id.loading_progress_text);
    }

    public CountDownDialog setShowTime(int showTime) {
        mShowTime = showTime;
        return this;
    }

    @Override
    public void show() {
        super.show();

        String explore = getContext().getString(R.string.exploring);
        String s = getContext().getString(R.string.seconds);
        msgTxt.setText(explore + "(" + mShowTime + " " + s + ")");

        // A new timer is created on every show(), with mShowTime passed as its millisInFuture.
        new CountTimer(mShowTime, 1000).start();
    }

    class CountTimer extends CountDownTimer {

        public CountTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String explore = getContext().getString(R.string.exploring);
            String s = getContext().getString(R.string.seconds);
            // Integer division drops the fraction, so 2500 ms remaining shows as 2.
            msgTxt.setText(explore + "(" + millisUntilFinished / 1000 + " " + s + ")");
        }

        @Override
        public void onFinish() {
            cancel();
            dismiss();
        }
    }

}
