/*
 * Builds dialogs in two ways: a timed message dialog made here from a CustomDialog subclass, and
 * named shortcuts that cast the context to HostActivity and pass their arguments to that
 * activity's builders. The timed dialog uses one TimeoutListener as its show, dismiss and cancel
 * listener. Showing it starts a CountDownTimer that rewrites the message every second and, on
 * finish, dismisses the dialog and calls the TimeoutCallback. A dismiss or cancel before then
 * stops the timer and clears the callback. intToIp formats a packed IPv4 int.
 */
package app.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.view.KeyEvent;
import android.widget.TextView;

import app.host.HostActivity;
import app.log.TunnelSettings;
import app.resource2.Ids;
import app.resource2.LayoutIds;

public abstract class DialogFactory {

    // 创建CustomDialog
    public static CustomDialog createDialog(Context context, String msgTitle, int timeOut, TimeoutCallback timeoutCallback) {
        // With no subtitle the countdown suffix is null, so onTick never rewrites the text and the
        // message stays as given.
        return createDialogWithSubtitle(context, msgTitle, null, timeOut, timeoutCallback);
    }

    // 创建CustomDialog
    public static CustomDialog createDialogWithSubtitle(Context context, String msgTitle, String subTitle, int timeOut, TimeoutCallback timeoutCallback) {
        CustomDialog.DialogConfig dialogConfig = new CustomDialog.DialogConfig();
        // No item ids are configured, so regAlertListener binds nothing on this dialog and
        // findViewByTag returns null.
        dialogConfig.setLayoutRes(LayoutIds.messageDialog); // 普通文本信息提示框
        TimeoutDialog mgsDialog = new TimeoutDialog(context, dialogConfig);

        //设置提示消息
        TextView alterMsg = mgsDialog.findViewById(Ids.messageText);
        alterMsg.setText(msgTitle);
        // Through CustomDialog's override this only stops outside touches from cancelling; the key
        // listener below takes care of the back key.
        mgsDialog.setCancelable(false);
        // 按键监听
        mgsDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            // Returning true consumes the key, so search and back never close the dialog; every
            // other key gets the default handling.
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_SEARCH) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_BACK) {//拦截返回键
                    return true;
                }
                return false;
            }
        });

        // msgTitle becomes the countdown prefix and subTitle the suffix.
        mgsDialog.configure(timeOut, msgTitle, subTitle, timeoutCallback,
                alterMsg);

        return mgsDialog;
    }

    // The builders of the host activity (app.host.HostActivity), reached from a fragment's activity.
    private static HostActivity host(Context context) {
        // A context that is not a HostActivity throws ClassCastException here.
        return (HostActivity) context;
    }

    public static CustomDialog createMessageDialog(Context context, String b, String footnote, String text, CustomDialog.DialogActionListener l) {
        // The three single-button names make the same createScrollDialog call with the same
        // arguments, so they build the same dialog.
        return host(context).createScrollDialog(b, footnote, text, l, false);
    }

    public static CustomDialog createOneButtonDialog(Context context, String b, String footnote, String text, CustomDialog.DialogActionListener l) {
        return host(context).createScrollDialog(b, footnote, text, l, false);
    }

    public static CustomDialog createConfirmDialog(Context context, String b, String footnote, String text, CustomDialog.DialogActionListener l) {
        return host(context).createScrollDialog(b, footnote, text, l, false);
    }

    public static CustomDialog createConfirmDialog(Context context, String b1, String b2, String footnote, String text, CustomDialog.DialogActionListener l) {
        // The three two-button names likewise share one createTwoButtonDialog call with a fixed
        // false.
        return host(context).createTwoButtonDialog(b1, b2, footnote, text, l, false);
    }

    public static CustomDialog createTwoButtonDialog(Context context, String b1, String b2, String footnote, String text, CustomDialog.DialogActionListener l) {
        return host(context).createTwoButtonDialog(b1, b2, footnote, text, l, false);
    }

    public static CustomDialog createChoiceDialog(Context context, String b1, String b2, String footnote, String text, CustomDialog.DialogActionListener l) {
        return host(context).createTwoButtonDialog(b1, b2, footnote, text, l, false);
    }

    public static CustomDialog createInputDialog(Context context, String positive, String negative, String footnote, String title,
                                                 String info, CustomDialog.DialogActionListener l, boolean cancelable) {
        // Unlike the other shortcuts, here the caller chooses cancelable and it is passed through.
        return host(context).createInfoDialog(positive, negative, footnote, title, info, l, cancelable);
    }

    public static DialogView createProgressDialog(Context context, String message, int millis, TimeoutCallback callback) {
        // The progress and loading names share one countdown builder and return a DialogView
        // rather than a CustomDialog.
        return host(context).createCountdownDialog(message, millis, callback);
    }

    public static DialogView createLoadingDialog(Context context, String message, int millis, TimeoutCallback callback) {
        return host(context).createCountdownDialog(message, millis, callback);
    }

    /** An IPv4 address as Android's WifiInfo gives it (first octet in the low byte) in dotted form. */
    public static String intToIp(int ip) {
        // Each octet is shifted down and masked with 0xff, which also drops the sign bits the
        // arithmetic shift brings in for the top byte; for example, 0x0100A8C0 gives 192.168.0.1.
        return (ip & 0xff) + "." + ((ip >> 8) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 24) & 0xff);
    }

    /* ***************************************************
     * CustomDialog 类型定义
     *
     **************************************************/
    // 超时回调接口
    public interface TimeoutCallback {
        public void onTimeout();
    }

    public interface WaitViewCallback extends TimeoutCallback {}

    /**
     * 超时计时器
     */
    private static class TimeoutDialog extends CustomDialog {

        /**
         * The dialog holds the timer, not the listener: onShow replaces it, and cancelTimer stops
         * whichever timer is stored.
         */
        private CountDownTimer countDownTimer;

        public TimeoutDialog(Context context, DialogConfig config) {
            super(context, config);
        }

        public void configure(int timeoutMillis, String prefix, String suffix,
                              TimeoutCallback callback, TextView textView) {

            // One listener takes all three events, so the show that starts the timer and the
            // dismiss or cancel that stops it share its state.
            TimeoutListener listener = new TimeoutListener(timeoutMillis,
                    prefix, suffix, callback, textView);
            this.setOnShowListener(listener);
            this.setOnDismissListener(listener);
            this.setOnCancelListener(listener);

        }

        private class TimeoutListener
                implements DialogInterface.OnShowListener,
                DialogInterface.OnDismissListener,
                DialogInterface.OnCancelListener {

            int timeoutMillis = 180000;

            String suffix = "";
            String prefix = "";

            TimeoutCallback activeCallback = null;
            TimeoutCallback callback = null;
            TextView textView = null;

            /**
             * @param timeoutMillis 对话框显示时间长度
             * @param prefix        TextView 前缀
             * @param suffix        TextView 后缀
             * @param callback      到时回调
             */
            public TimeoutListener(int timeoutMillis, String prefix, String suffix, TimeoutCallback callback, TextView textView) {
                // A timeout of zero or less falls back to 180000 ms.
                this.timeoutMillis = timeoutMillis > 0 ? timeoutMillis : 180000;
                this.prefix = prefix;
                this.suffix = suffix;
                this.callback = callback;
                this.textView = textView;
            }

            // 关闭计时器
            public void cancelTimer() {
                // cancel leaves the field pointing at the stopped timer; the null check only
                // covers the time before the first show.
                if (countDownTimer != null) {
                    try {
                        countDownTimer.cancel();
                    } catch (Exception e) {
                        TunnelSettings.logStageB("CustomDialog", "closeTimer", e.getMessage());
                        // 应急日志
                        e.printStackTrace();
                    }
                }
                // Clearing activeCallback keeps a dismissed or cancelled dialog from running the
                // timeout callback.
                activeCallback = null;
            }

            // 对话框取消后关闭计时器
            @Override
            public void onCancel(DialogInterface dialog) {
                cancelTimer();
            }

            // 对话框关闭后关闭计时器
            @Override
            public void onDismiss(DialogInterface dialog) {
                cancelTimer();
            }

            // 显示对话框
            @Override
            public void onShow(final DialogInterface dialog) {
                // Stopping any earlier timer first means a second show restarts the full countdown
                // and only the newest timer is tracked.
                cancelTimer();

                activeCallback = callback;

                countDownTimer = new CountDownTimer(timeoutMillis, 1000) {
                    public void onFinish() {
                        dialog.dismiss();
                        // activeCallback is read into a local once, so the null check and the call
                        // use the same value.
                        TimeoutCallback cb = activeCallback;
                        if (cb != null) {
                            cb.onTimeout();
                        }
                    }

                    public void onTick(long millisUntilFinished) {
                        // 更新Dialog 显示
                        if (textView != null && prefix != null
                                && suffix != null) {
                            // Seconds are truncated: with prefix "Wait " and suffix " s", 4999 ms
                            // left shows "Wait 4 s".
                            textView.setText(prefix + (millisUntilFinished / 1000) + suffix);
                        }
                    }
                };
                countDownTimer.start();
            }
        }
    }
}
