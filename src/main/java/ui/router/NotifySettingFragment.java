/*
 * Shows three notification toggles (user log info, wireless warning, firmware upgrade) whose
 * checked state mirrors "1"/"0" log values held in the RouterSettings singleton, plus a row that
 * opens EmailSettingsFragment. onViewCreated calls initViews, which binds the views, wires the
 * listeners and loads the checkboxes from settings. onPause sets a flag so that onResume reloads
 * them after the fragment comes back to the front. Each toggle listener writes the new value back
 * and, when a toggle is switched on while the SMTP email address is empty, opens the email
 * settings screen. Layout, header and toolbar depend on whether the activity is in landscape.
 */
package ui.router;

import com.drarano.mydlink.lite20.R;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import app.host.BottomBarFragment;
import app.host.BottomBarFragment.BottomBarConfig;
import app.host.FragmentBase.ToolbarConfig;
import app.router.RouterSettings;
import com.drarano.mydlink.lite20.LiteUtils;

public class NotifySettingFragment extends BottomBarFragment {
    /**
     * Tappable rows; tapping a toggle row flips its checkbox through the listener classes below.
     */
    RelativeLayout headerRow;
    RelativeLayout userLogRow;
    RelativeLayout wirelessWarnRow;
    RelativeLayout fwUpgradeRow;
    RelativeLayout emailRow;

    /**
     * Checkboxes that mirror the three log values; they must be bound before refreshCheckBoxes or
     * any listener runs.
     */
    CheckBox userLogCheck;
    CheckBox wirelessWarnCheck;
    CheckBox fwUpgradeCheck;

    /**
     * Must run before refreshCheckBoxes, because that method writes to the checkbox fields
     * assigned here.
     */
    private void initViews(View view) {
        headerRow = (RelativeLayout) view.findViewById(R.id.headerRow);
        userLogRow = (RelativeLayout) view.findViewById(R.id.userLogRow);
        wirelessWarnRow = (RelativeLayout) view.findViewById(R.id.wirelessWarnRow);
        fwUpgradeRow = (RelativeLayout) view.findViewById(R.id.fwUpgradeRow);
        emailRow = (RelativeLayout) view.findViewById(R.id.emailRow);

        userLogCheck = (CheckBox) view.findViewById(R.id.userLogCheck);
        wirelessWarnCheck = (CheckBox) view.findViewById(R.id.wirelessWarnCheck);
        fwUpgradeCheck = (CheckBox) view.findViewById(R.id.fwUpgradeCheck);

        // In landscape the header row is removed from layout entirely; in portrait it keeps the
        // setting background color.
        if(LiteUtils.isLandscape(getActivity())) {
            headerRow.setVisibility(View.GONE);
        } else {
            headerRow.setBackgroundColor(
                    getResources().getColor(R.color.RT_SETTING_BG_COLOR));
        }

        // Each toggle gets its listener class on both the row and the checkbox; the listener tells
        // the two apart by whether the clicked view is a CheckBox.
        userLogRow.setOnClickListener(new UserLogClickListener());
        wirelessWarnRow.setOnClickListener(new WirelessWarnClickListener());
        fwUpgradeRow.setOnClickListener(new FwUpgradeClickListener());

        userLogCheck.setOnClickListener(new UserLogClickListener());
        wirelessWarnCheck.setOnClickListener(new WirelessWarnClickListener());
        fwUpgradeCheck.setOnClickListener(new FwUpgradeClickListener());

        // Initial load of the three toggles from RouterSettings.
        refreshCheckBoxes();
    }

    private void setupEmailEntry() {
        emailRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is the tag passed to openFragment for the email settings
                // screen.
                openFragment(new EmailSettingsFragment(), "RTEmailSettingFgmt");
            }
        });
    }

    @Override
    protected BottomBarConfig createBottomBarConfig() {
        // Returning null supplies no bottom bar configuration for this screen.
        return null;
    }

    @Override
    protected ToolbarConfig createBarConfig() {
        // Landscape gets a toolbar config with an empty title and the setting text and background
        // colors; portrait gets none.
        if (LiteUtils.isLandscape(getActivity())) {
            ToolbarConfig config = new ToolbarConfig();
            config.title = "";
            config.titleColor = getResources().getColor(R.color.RT_SETTING_DARK_TEXT_COLOR);
            config.backgroundColor = getResources().getColor(R.color.RT_SETTING_BG_COLOR);
            return config;
        } else {
            return null;
        }
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected int getLayoutId() {
        // Chooses between the landscape and portrait layouts; both must provide every id looked up
        // in initViews.
        if(LiteUtils.isLandscape(getActivity())) {
            return R.layout.rt_fragment_notify_setting_land;
        } else {
            return R.layout.rt_fragment_notify_setting;
        }
    }

    /**
     * This screen has no actions for the toolbar or bottom-bar buttons.
     */
    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    protected void onOkClick() {
    }

    /**
     * Set only by onPause, so onResume reloads the toggles only when the fragment returns from a
     * pause and not on its first resume, when initViews has already loaded them.
     */
    boolean wasPaused = false;

    @Override
    public void onPause() {
        super.onPause();
        wasPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (wasPaused) {
            wasPaused = false;
            // Picks up values changed while the fragment was paused, for example on the email
            // settings screen.
            refreshCheckBoxes();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Views are looked up in the base class's content view rather than in the view passed in.
        View contentView = getContentView();
        initViews(contentView);
        setupEmailEntry();
    }

    /**
     * A toggle is checked only when its log value is exactly "1"; "0", an empty string or any
     * other text unchecks it. getLogValue must not return null here, since equals is called on its
     * result.
     */
    protected void refreshCheckBoxes() {
        if(RouterSettings.getInstance().getLogValue(RouterSettings.LogField.LOG_USERLOGINFO).equals("1")) {
            userLogCheck.setChecked(true);
        } else {
            userLogCheck.setChecked(false);
        }
        if(RouterSettings.getInstance().getLogValue(RouterSettings.LogField.LOG_WIRELESSWARN).equals("1")) {
            wirelessWarnCheck.setChecked(true);
        } else {
            wirelessWarnCheck.setChecked(false);
        }
        if(RouterSettings.getInstance().getLogValue(RouterSettings.LogField.LOG_FWUPGRADE).equals("1")) {
            fwUpgradeCheck.setChecked(true);
        } else {
            fwUpgradeCheck.setChecked(false);
        }
    }

    /**
     * Keeps LOG_USERLOGINFO in step with userLogCheck on every click of the row or the checkbox.
     */
    public class UserLogClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if(userLogCheck != null) {
                // A CheckBox has already toggled itself before onClick runs, so only a row tap
                // flips it by hand. Example: box unchecked, row tapped, setChecked(true), then "1"
                // is stored.
                if (!(v instanceof CheckBox)) {
                    if (userLogCheck.isChecked()) {
                        userLogCheck.setChecked(false);
                    } else {
                        userLogCheck.setChecked(true);
                    }
                }
                if (userLogCheck.isChecked()) {
                    RouterSettings.getInstance().setLogValue(RouterSettings.LogField.LOG_USERLOGINFO, "1");
                } else {
                    RouterSettings.getInstance().setLogValue(RouterSettings.LogField.LOG_USERLOGINFO, "0");
                }
                // Switching the toggle on while no SMTP address is stored sends the user to email
                // settings; switching it off never does.
                if (userLogCheck.isChecked()) {
                    if (RouterSettings.getInstance().getEmailValue(RouterSettings.EmailField.SMTP_EMAIL_ADDR).equals("")) {
                        openFragment(new EmailSettingsFragment(), "RTEmailSettingFgmt");
                    }
                }
            }
        }
    }

    /**
     * Same row/checkbox pattern as UserLogClickListener, applied to LOG_WIRELESSWARN and
     * wirelessWarnCheck.
     */
    public class WirelessWarnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if(wirelessWarnCheck != null) {
                if (!(v instanceof CheckBox)) {
                    if (wirelessWarnCheck.isChecked()) {
                        wirelessWarnCheck.setChecked(false);
                    } else {
                        wirelessWarnCheck.setChecked(true);
                    }
                }
                if (wirelessWarnCheck.isChecked()) {
                    RouterSettings.getInstance().setLogValue(RouterSettings.LogField.LOG_WIRELESSWARN, "1");
                } else {
                    RouterSettings.getInstance().setLogValue(RouterSettings.LogField.LOG_WIRELESSWARN, "0");
                }
                // Enabling wireless warnings without a stored SMTP address opens the email
                // settings screen.
                if (wirelessWarnCheck.isChecked()) {
                    if (RouterSettings.getInstance().getEmailValue(RouterSettings.EmailField.SMTP_EMAIL_ADDR).equals("")) {
                        openFragment(new EmailSettingsFragment(), "RTEmailSettingFgmt");
                    }
                }
            }
        }
    }

    /**
     * Same row/checkbox pattern, applied to LOG_FWUPGRADE and fwUpgradeCheck.
     */
    public class FwUpgradeClickListener implements View.OnClickListener {
        public void onClick(View v) {
            if(fwUpgradeCheck != null) {
                if (!(v instanceof CheckBox)) {
                    if (fwUpgradeCheck.isChecked()) {
                        fwUpgradeCheck.setChecked(false);
                    } else {
                        fwUpgradeCheck.setChecked(true);
                    }
                }
                if (fwUpgradeCheck.isChecked()) {
                    RouterSettings.getInstance().setLogValue(RouterSettings.LogField.LOG_FWUPGRADE, "1");
                } else {
                    RouterSettings.getInstance().setLogValue(RouterSettings.LogField.LOG_FWUPGRADE, "0");
                }
                // Enabling firmware-upgrade notices without a stored SMTP address opens the email
                // settings screen.
                if (fwUpgradeCheck.isChecked()) {
                    if (RouterSettings.getInstance().getEmailValue(RouterSettings.EmailField.SMTP_EMAIL_ADDR).equals("")) {
                        openFragment(new EmailSettingsFragment(), "RTEmailSettingFgmt");
                    }
                }
            }
        }
    }
}
