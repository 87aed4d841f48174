/*
 * Shows a non-cancelable dialog whose show, dismiss and cancel events all go to one listener that
 * drives a CountDownTimer. Showing starts a timer of the given length with one-second ticks, and
 * when the timer finishes it dismisses the dialog and calls the TimeoutCallback if it is still
 * pending. Dismissing or canceling stops the timer and drops the pending callback. The constructor
 * builds the dialog once, and setMessage and updateCountdown replace the listener to change what
 * each tick writes.
 */
package ui.dialog;

import app.R;

import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;

import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Non-cancelable dialog that dismisses itself when its countdown ends and then notifies a callback.
 */
public class CountdownDialog implements DialogView {
    /**
     * The dialog and messageView are assigned by createDialog. The timeout and callback are reused
     * each time the listeners are replaced.
     */
    CountdownAlertDialog dialog;
    TextView messageView;
    Context context;
    DialogFactory.TimeoutCallback callback;
    int timeout;

    public CountdownDialog(Context context, DialogFactory.TimeoutCallback callback, int millis) {
        this.context = context;
        this.callback = callback;
        this.timeout = millis;
        createDialog();
    }

    private CustomDialog createDialog() {

        CustomDialog.DialogConfig  config = new CustomDialog.DialogConfig();

        config.setLayoutRes(R.layout.countdown_dialog);

        // This matters only on a second call. From the constructor, dialog is still null.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        dialog = new CountdownAlertDialog(context, config);
        dialog.setCancelable(false);
        dialog.setOnKeyListener(new DialogInterface.OnKeyListener()  {
            @Override
            public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                // Swallow the search and back keys so the dialog stays up.
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                    return true;
                }
                return false;
            }
        });

        messageView = (TextView) dialog.findViewById(R.id.countdown_text);

        // The first listener has no affix, suffix or text view, so ticks write nothing until
        // updateCountdown replaces it, but the callback still fires when the timer finishes.
        dialog.setCountdownListeners(timeout, null, null, callback, null);

        return dialog;
    }

    @Override
    public void show() {
        // Calls made while the dialog is missing do nothing.
        if (dialog == null) {
            return;
        }
        dialog.show();
    }

    @Override
    public boolean isShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    @Override
    public void setMessage(String message) {
        // messageView is dereferenced here without a null check, unlike in updateCountdown.
        messageView.setText(message);
        updateCountdown(message, null);
    }

    @Override
    public void dismiss() {
        if (dialog == null) {
            return;
        } else {
            // Any exception thrown by dismiss is printed and swallowed.
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class CountdownAlertDialog extends CustomDialog {

        public CountdownAlertDialog(Context context, DialogConfig config) {
            super(context, config);
        }

        private CountDownTimer ticker;

        /**
         * Each call makes a new listener and registers it for all three events, replacing the old
         * one. A timer that is already running is not restarted, because the new duration and
         * texts take effect only on the next show.
         */
        public void setCountdownListeners(int duration, String affix, String suffix,
                                          DialogFactory.TimeoutCallback callback, TextView messageBox) {

            CountdownListener listener = new CountdownListener(duration, affix, suffix, callback, messageBox);

            this.setOnShowListener(listener);
            this.setOnDismissListener(listener);
            this.setOnCancelListener(listener);
        }

        private class CountdownListener implements DialogInterface.OnShowListener, DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {
            /**
             * This 180000 ms (180 s) default stays in place when the given duration is zero or
             * negative.
             */
            int duration = 180000;
            String suffix = "";
            String affix = "";
            DialogFactory.TimeoutCallback pending = null;
            DialogFactory.TimeoutCallback callback = null;
            TextView textView = null;

            public CountdownListener(int duration, String affix, String suffix, DialogFactory.TimeoutCallback callback, TextView textView) {
                if (duration > 0) {
                    this.duration = duration;
                }
                this.affix = affix;
                this.suffix = suffix;
                this.callback = callback;
                this.textView = textView;
            }

            /**
             * ticker is a field of the enclosing dialog, so whichever listener is current cancels
             * whatever timer is running. Clearing pending stops a later finish from calling the
             * callback.
             */
            public void cancelTimer() {
                if (ticker != null) {
                    try {
                        ticker.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                pending = null;
            }

            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTimer();
            }

            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelTimer();
            }

            @Override
            public void onShow(final DialogInterface dialog) {
                // Cancelling first prevents a second show from leaving an earlier timer running.
                cancelTimer();
                pending = callback;
                // The 1000 ms interval gives one onTick per second.
                ticker = new timerDuration(duration, 1000);
                ticker.start();
            }


            private class timerDuration extends CountDownTimer {

                public timerDuration(long duration, long interval) {
                    super(duration, interval);
                }

                @Override
                public void onFinish() {
                    // The dialog is dismissed before the callback is called.
                    CountdownAlertDialog.this.dismiss();
                    if (pending != null) {
                        pending.onTimeout();
                    }
                }

                @Override
                public void onTick(long millisUntilFinished) {
                    // Text is written only when the text view, affix and suffix are all set.
                    // Integer division truncates, so 2999 ms left shows 2.
                    if (textView != null && affix != null && suffix != null) {
                        textView.setText(affix + (millisUntilFinished / 1000) + suffix);
                    }
                }
            }
        }
    }

    /**
     * Does nothing while the dialog or messageView is null. Otherwise it passes the message as the
     * tick prefix, together with the suffix and messageView.
     */
    public void updateCountdown(String message, String suffix) {
        if (dialog != null && messageView != null) {
            dialog.setCountdownListeners(timeout, message, suffix, callback, messageView);
        }
    }
}
