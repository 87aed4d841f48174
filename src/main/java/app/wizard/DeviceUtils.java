/*
 * Builds the setup wizard's dialogs and reads its shared config from the host. Each pair of public
 * names, such as sendSimpleRequest and createMessageDialog, calls the same builder. The
 * one-button, two-button and progress builders only pass their arguments on to DialogFactory. The
 * text-input dialog is put together here from LayoutIds.inputDialog, and getWizardData and
 * getWizardSettings read the WizardConfig that the host's data manager keeps under
 * "WizardLIBDataDef".
 */
package app.wizard;

import android.content.Context;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Arrays;

import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.HostActivity;

/** The wizard's dialog builders (over app.dialog.DialogFactory) and its shared data. */
public class DeviceUtils {
    /** One button. */
    public static CustomDialog sendSimpleRequest(Context context, String title, String message, String button, CustomDialog.DialogActionListener l) {
        // DialogFactory takes the button text first, then title and message, so the arguments are
        // reordered here.
        return DialogFactory.createOneButtonDialog(context, button, title, message, l);
    }

    public static CustomDialog createMessageDialog(Context context, String title, String message, String button, CustomDialog.DialogActionListener l) {
        return sendSimpleRequest(context, title, message, button, l);
    }

    /** Two buttons. */
    public static CustomDialog sendAuthRequest(Context context, String title, String message, String button1, String button2, CustomDialog.DialogActionListener l) {
        // Same reordering: both button texts go ahead of title and message.
        return DialogFactory.createTwoButtonDialog(context, button1, button2, title, message, l);
    }

    public static CustomDialog createConfirmDialog(Context context, String title, String message, String button1, String button2, CustomDialog.DialogActionListener l) {
        return sendAuthRequest(context, title, message, button1, button2, l);
    }

    /** A text input (the Wi-Fi key): title, then the positive and negative buttons, the label and the hint. */
    public static CustomDialog sendRequest(Context context, String title, String positive, String negative, String label, String hint,
                                           CustomDialog.DialogActionListener l, boolean cancelable) {
        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
        config.setLayoutRes(LayoutIds.inputDialog);
        config.setItemIds(Arrays.asList(ViewIds.BTN_DIALOG_OK, com.drarano.mydlink.R.id.wizard_dialogCancel, ViewIds.passwordInput));
        // The configured layout must contain the title, prompt, password, OK and cancel ids looked
        // up below; a missing one gives a null view and a NullPointerException on the next
        // setText.
        CustomDialog dialog = new CustomDialog(context, config);
        dialog.regAlertListener(l);
        dialog.setCancelable(cancelable);
        ((TextView) dialog.findViewById(com.drarano.mydlink.R.id.wizard_dialogTitle)).setText(title);
        ((TextView) dialog.findViewById(ViewIds.promptText)).setText(label);
        ((EditText) dialog.findViewById(ViewIds.passwordInput)).setHint(hint);
        Button ok = (Button) dialog.findViewById(ViewIds.BTN_DIALOG_OK), cancel = (Button) dialog.findViewById(com.drarano.mydlink.R.id.wizard_dialogCancel);
        ok.setText(positive);
        ok.setTag(CustomDialog.TAG_ID_OK);
        cancel.setText(negative);
        cancel.setTag(CustomDialog.TAG_ID_CANCEL);
        return dialog;
    }

    public static CustomDialog sendRequest(Context context, String title, String positive, String negative, String label, String hint,
                                           CustomDialog.DialogActionListener l) {
        // Without the flag, the dialog is built with cancelable set to false.
        return sendRequest(context, title, positive, negative, label, hint, l, false);
    }

    /** A progress dialog that calls back after millis (0: none). */
    public static DialogView fetchDevices(Context context, String message, int millis, DialogFactory.TimeoutCallback callback) {
        return DialogFactory.createProgressDialog(context, message, millis, callback);
    }

    public static DialogView createProgressDialog(Context context, String message, int millis, DialogFactory.TimeoutCallback callback) {
        // Alias of fetchDevices; both just return DialogFactory's progress dialog.
        return fetchDevices(context, message, millis, callback);
    }

    public static String intToIp(int ip) {
        // The conversion is left entirely to DialogFactory.intToIp.
        return DialogFactory.intToIp(ip);
    }

    public static WizardConfig getWizardData(HostActivity host) {
        Object data = host.getDataManager().getData("WizardLIBDataDef");
        // instanceof is false for null, so an empty slot and an object of another type both give
        // null.
        return data instanceof WizardConfig ? (WizardConfig) data : null;
    }

    public static WizardConfig.Settings2 getWizardSettings(HostActivity host) {
        WizardConfig data = getWizardData(host);
        // Passes that null on, so callers must check it before reading the settings.
        return data == null ? null : data.getSettings();
    }
}
