package app.wizard;

import android.content.Context;

import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.HostActivity;

/** The wizard's dialog builders (over app.dialog.DialogFactory) and its shared data. */
public class DeviceUtils {
    /** One button. */
    public static CustomDialog sendSimpleRequest(Context context, String title, String message, String button, CustomDialog.DialogActionListener l) {
        return DialogFactory.createOneButtonDialog(context, button, title, message, l);
    }

    public static CustomDialog createMessageDialog(Context context, String title, String message, String button, CustomDialog.DialogActionListener l) {
        return sendSimpleRequest(context, title, message, button, l);
    }

    /** Two buttons. */
    public static CustomDialog sendAuthRequest(Context context, String title, String message, String button1, String button2, CustomDialog.DialogActionListener l) {
        return DialogFactory.createTwoButtonDialog(context, button1, button2, title, message, l);
    }

    public static CustomDialog createConfirmDialog(Context context, String title, String message, String button1, String button2, CustomDialog.DialogActionListener l) {
        return sendAuthRequest(context, title, message, button1, button2, l);
    }

    /** A text input (the Wi-Fi key): title, then the positive and negative buttons, the label and the hint. */
    public static CustomDialog sendRequest(Context context, String title, String positive, String negative, String label, String hint,
                                           CustomDialog.DialogActionListener l, boolean cancelable) {
        return DialogFactory.createInputDialog(context, positive, negative, title, label, hint, l, cancelable);
    }

    public static CustomDialog sendRequest(Context context, String title, String positive, String negative, String label, String hint,
                                           CustomDialog.DialogActionListener l) {
        return sendRequest(context, title, positive, negative, label, hint, l, false);
    }

    /** A progress dialog that calls back after millis (0: none). */
    public static DialogView fetchDevices(Context context, String message, int millis, DialogFactory.TimeoutCallback callback) {
        return DialogFactory.createProgressDialog(context, message, millis, callback);
    }

    public static DialogView createProgressDialog(Context context, String message, int millis, DialogFactory.TimeoutCallback callback) {
        return fetchDevices(context, message, millis, callback);
    }

    public static String intToIp(int ip) {
        return DialogFactory.intToIp(ip);
    }

    public static WizardConfig getWizardData(HostActivity host) {
        Object data = host.getDataManager().getData("WizardLIBDataDef");
        return data instanceof WizardConfig ? (WizardConfig) data : null;
    }

    public static WizardConfig.Settings2 getWizardSettings(HostActivity host) {
        WizardConfig data = getWizardData(host);
        return data == null ? null : data.getSettings();
    }
}
