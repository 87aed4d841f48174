/*
 * Builds each dialog by filling a CustomDialog.DialogConfig with a layout resource and a list of
 * view ids, constructing a CustomDialog on this activity, registering the listener and cancelable
 * flag, and then looking up views in the inflated layout to set their text, tags and visibility.
 * The four CustomDialog builders follow the same footnote rule: a null footnote hides both the
 * message view and its sub-message layout, while any non-null text, even empty, is shown and
 * tagged TAG_MESSAGE. The two countdown builders do none of this and instead wrap a
 * CountdownDialog, which handles its own layout and timer.
 */
package ui.dialog;

import app.R;
import app.host.HostActivity;

import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;

import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity base that builds the app's dialogs from their layouts.
 */
public abstract class AbstractDialogFactory extends HostActivity {

    /**
     * Adapts to zero, one or two buttons by counting the labels that are neither null nor empty.
     * For example, buttonOneText "" and buttonTwoText "OK" give a count of 1, so only button_1
     * goes into the id list, button_2 is hidden, and button_1 shows "OK" with the tag
     * TAG_SINGLE_BUTTON.
     */
    @Override
    public CustomDialog createCustomDialog(final View view, final String footnoteText, final String buttonOneText,
                                           final String buttonTwoText,
                                           CustomDialog.DialogActionListener listener, boolean shouldBeCancelable) {

        Integer buttonOneId = R.id.button_1;
        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
        int buttonCount = 0;
        // Ends up holding the last non-empty label. It is read only when exactly one label was
        // given, so a lone second label still lands on button_1.
        String textForSinglePossibleButton = "";
        List<Integer> ids = new ArrayList<>();

        if (buttonOneText != null && !buttonOneText.isEmpty()) {
            buttonCount ++;
            textForSinglePossibleButton = buttonOneText;
        }

        if (buttonTwoText != null && !buttonTwoText.isEmpty()) {
            buttonCount ++;
            textForSinglePossibleButton = buttonTwoText;
        }

        // The id list gets only as many button ids as there are labels, and with no labels it gets
        // none.
        if (buttonCount == 1) {
            ids.add(buttonOneId);
        } else if (buttonCount == 2) {
            ids.add(buttonOneId);
            ids.add(R.id.button_2);
        }
        config.setLayoutRes(R.layout.dialog_with_buttons_and_text);
        // The content frame and message ids are listed whatever the button count.
        ids.add(R.id.dialog_content);
        ids.add(R.id.message);
        config.setItemIds(ids);
        CustomDialog dialog = new CustomDialog(this, config);
        dialog.regAlertListener(listener);
        dialog.setCancelable(shouldBeCancelable);

        // A null view leaves the frame empty, but the frame is still tagged TAG_CONTENT.
        FrameLayout contentLayout = ((FrameLayout)dialog.findViewById(R.id.dialog_content));
        if (contentLayout != null) {
            contentLayout.setTag(CustomDialog.TAG_CONTENT);
            if (view != null) {
                contentLayout.addView(view);
            }
        }

        TextView messageView = (TextView) dialog.findViewById(R.id.message);

        LinearLayout subMessageLayout = (LinearLayout) dialog.findViewById(R.id.sub_message_layout);

        // Only null hides the footnote. An empty string keeps the message area visible.
        if (footnoteText == null) {
            messageView.setVisibility(View.GONE);
            subMessageLayout.setVisibility(View.GONE);
        } else {
            messageView.setText(footnoteText);
            messageView.setTag(CustomDialog.TAG_MESSAGE);
        }

        Button buttonOne = (Button) dialog.findViewById(R.id.button_1);
        Button buttonTwo = (Button) dialog.findViewById(R.id.button_2);

        // buttonCount can only be 0, 1 or 2, so these three branches cover every case.
        if (buttonCount == 2) {
            buttonOne.setText(buttonOneText);
            buttonTwo.setText(buttonTwoText);
            buttonOne.setTag(CustomDialog.TAG_BUTTON_ONE);
            buttonTwo.setTag(CustomDialog.TAG_BUTTON_TWO);
        } else if (buttonCount == 1) {
            buttonTwo.setVisibility(View.GONE);
            buttonOne.setText(textForSinglePossibleButton);
            buttonOne.setTag(CustomDialog.TAG_SINGLE_BUTTON);
        } else if (buttonCount == 0) {
            buttonOne.setVisibility(View.GONE);
            buttonTwo.setVisibility(View.GONE);
        }

        return dialog;
    }

    /**
     * Unlike createCustomDialog, both buttons are always shown and tagged, and their labels are
     * set exactly as passed, null or empty included. The title and info text are filled in, and
     * the info view is tagged TAG_INFO.
     */
    @Override
    public CustomDialog createInfoDialog(String positiveButton, String negativeButton, String footnote, String dialogTitle,
                                         String info, CustomDialog.DialogActionListener listener, boolean shouldBeCancelable) {

        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();

        config.setLayoutRes(R.layout.info_dialog);
        List<Integer> ids = new ArrayList<>();
        ids.add(R.id.button_1);
        ids.add(R.id.button_2);
        // The id list holds the two buttons and the info panel, with no content-frame or message
        // ids.
        ids.add(R.id.info_panel);
        config.setItemIds(ids);
        CustomDialog dialog = new CustomDialog(this, config);
        dialog.regAlertListener(listener);
        dialog.setCancelable(shouldBeCancelable);

        TextView dialogTitleView = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView infoView = (TextView) dialog.findViewById(R.id.info);
        TextView footnoteView = (TextView) dialog.findViewById(R.id.message);
        LinearLayout subMessageLayout = (LinearLayout) dialog.findViewById(R.id.sub_message_layout);
        Button positiveButtonView = (Button) dialog.findViewById(R.id.button_1);
        Button negativeButtonView = (Button) dialog.findViewById(R.id.button_2);
        positiveButtonView.setText(positiveButton);
        negativeButtonView.setText(negativeButton);
        positiveButtonView.setTag(CustomDialog.TAG_BUTTON_ONE);
        negativeButtonView.setTag(CustomDialog.TAG_BUTTON_TWO);
        dialogTitleView.setText(dialogTitle);
        infoView.setText(info);
        infoView.setTag(CustomDialog.TAG_INFO);

        if (footnote == null) {
            footnoteView.setVisibility(View.GONE);
            subMessageLayout.setVisibility(View.GONE);
        } else {
            footnoteView.setText(footnote);
            footnoteView.setTag(CustomDialog.TAG_MESSAGE);
        }

        return dialog;
    }

    /**
     * Builds a dialog with a single button, scroll_dialog_button, tagged TAG_SINGLE_BUTTON. That
     * button is the only id in the config.
     */
    @Override
    public CustomDialog createScrollDialog(String buttonOneText, String footnote, String scrollText, CustomDialog.DialogActionListener listener, boolean shouldBeCancelable) {

        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();

        config.setLayoutRes(R.layout.dialog_with_scrolling_text_and_buttons);
        List<Integer> ids = new ArrayList<>();
        ids.add(R.id.scroll_dialog_button);
        config.setItemIds(ids);
        CustomDialog dialog = new CustomDialog(this, config);
        dialog.regAlertListener(listener);
        dialog.setCancelable(shouldBeCancelable);

        TextView scrollView = (TextView) dialog.findViewById(R.id.message_scroll);
        TextView footnoteView = (TextView) dialog.findViewById(R.id.message);
        LinearLayout subMessageLayout = (LinearLayout) dialog.findViewById(R.id.sub_message_layout);
        Button buttonOneView = (Button) dialog.findViewById(R.id.scroll_dialog_button);
        // The scrolling movement method lets the TextView scroll its own text when the text is
        // taller than the view.
        scrollView.setMovementMethod(ScrollingMovementMethod.getInstance());
        scrollView.setText(scrollText);
        buttonOneView.setText(buttonOneText);
        buttonOneView.setTag(CustomDialog.TAG_SINGLE_BUTTON);

        if (footnote == null) {
            footnoteView.setVisibility(View.GONE);
            subMessageLayout.setVisibility(View.GONE);
        } else {
            footnoteView.setText(footnote);
            footnoteView.setTag(CustomDialog.TAG_MESSAGE);
        }

        return dialog;
    }

    /**
     * CountdownDialog.setMessage writes the message as static text and then installs a listener
     * with a null suffix, so the timer ticks never overwrite it.
     */
    @Override
    public DialogView createCountdownDialog(String message, int millis, DialogFactory.TimeoutCallback callback) {
        CountdownDialog countdown = new CountdownDialog(this, callback, millis);
        countdown.setMessage(message);
        return countdown;
    }

    /**
     * Does not call setMessage, so the text is not set until the first tick. With message "Closing
     * in " and suffix " s", a tick at 4700 ms left shows "Closing in 4 s". A null suffix or
     * message leaves the ticks writing nothing.
     */
    @Override
    public DialogView createCountdownDialogWithAffixes(String message, String suffix, int millis, DialogFactory.TimeoutCallback callback) {
        CountdownDialog countdown = new CountdownDialog(this, callback, millis);
        countdown.updateCountdown(message, suffix);
        return countdown;
    }

    /**
     * Works like createInfoDialog with two labelled, always-visible buttons, but the text goes
     * into message_scroll. No scrolling movement method is set, unlike createScrollDialog.
     */
    @Override
    public CustomDialog createTwoButtonDialog(String buttonOneText, String buttonTwoText, String footnote, String text, CustomDialog.DialogActionListener listener, boolean shouldBeCancelable) {

        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();

        config.setLayoutRes(R.layout.two_button_dialog_with_text);
        List<Integer> ids = new ArrayList<>();
        ids.add(R.id.button_1);
        ids.add(R.id.button_2);
        config.setItemIds(ids);
        CustomDialog dialog = new CustomDialog(this, config);
        dialog.regAlertListener(listener);
        dialog.setCancelable(shouldBeCancelable);

        TextView scrollView = (TextView) dialog.findViewById(R.id.message_scroll);
        TextView footnoteView = (TextView) dialog.findViewById(R.id.message);
        LinearLayout subMessageLayout = (LinearLayout) dialog.findViewById(R.id.sub_message_layout);
        Button buttonOneView = (Button) dialog.findViewById(R.id.button_1);
        Button buttonTwoView = (Button) dialog.findViewById(R.id.button_2);
        buttonOneView.setText(buttonOneText);
        buttonTwoView.setText(buttonTwoText);
        buttonOneView.setTag(CustomDialog.TAG_BUTTON_ONE);
        buttonTwoView.setTag(CustomDialog.TAG_BUTTON_TWO);
        // The text view is looked up by the same id as the scroll dialog's, but it is filled with
        // plain text only.
        scrollView.setText(text);

        if (footnote == null) {
            footnoteView.setVisibility(View.GONE);
            subMessageLayout.setVisibility(View.GONE);
        } else {
            footnoteView.setText(footnote);
            footnoteView.setTag(CustomDialog.TAG_MESSAGE);
        }

        return dialog;
    }


}
