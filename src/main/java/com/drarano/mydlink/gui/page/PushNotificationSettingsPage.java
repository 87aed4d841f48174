/*
 * Shows and stores the push-notification preferences: a main switch and a sound switch, saved as
 * "openState" and "openSound" in the "mydlink_gcm" preferences, plus a list of cameras whose
 * per-device choices are edited through the adapter. initView reads the saved state and sets the
 * widgets before setListener attaches the change listeners. Because of that order, the first
 * setChecked calls write nothing back. Each device carries a saved "opened" flag and a pending
 * "selected" flag; onDestroy compares them and, when needed, starts a save or close through
 * GCMHelper. GCMHelper reports back through mHandler, which either commits the pending flags or
 * rolls them back and shows a dialog.
 */
package com.drarano.mydlink.gui.page;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CommonDialogUtils;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.LoadingProgressDialog;
import com.drarano.mydlink.gcm.GCMHelper;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.gui.component.PushDeviceListAdapter;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.Users;

import java.util.ArrayList;
import java.util.List;

public class PushNotificationSettingsPage extends PageView {

    private CheckBox pushSwitch;
    private CheckBox pushsoundSwitch;
    private ListView pushDeviceList;
    private TextView pushSettingsTipInit;
    private TextView pushSettingsTipOpen;
    private TextView pushSettingsTipClose;
    private TextView push_switch_txt;
    private TextView pushsoundSwitchText;
    private PushDeviceListAdapter adapter;

    private SharedPreferences sp;
    private Activity mContext;
    private CustomOneDialog passwordChangedDialog;
    private CustomOneDialog savePushSettingFailDialog;
    private LinearLayout pushSwitchLayout;
    private LinearLayout pushsoundSwitchLayout;
    private RelativeLayout cameraTopbanner;
    /**
     * Main switch state as read from preferences when the page was built; onDestroy uses it to
     * send a close request only when push was on at entry and is off at exit.
     */
    private boolean mPushSetting;
    /**
     * Camera list whose entries carry an opened flag (saved state) and a selected flag (pending
     * choice); the handler and onDestroy work on these two flags.
     */
    private ArrayList<AdvancedDevice> devices;

    public PushNotificationSettingsPage(Context c, AttributeSet attrs, int layoutResourceId) {
        super(c, attrs, layoutResourceId);
        // The context must be an Activity or this cast throws ClassCastException; the Activity is
        // what the dialogs and GCMHelper receive.
        mContext = (Activity) c;
        // Dialogs are built before the view, so they exist whenever a handler message later
        // arrives.
        initDialogs();
        initView(c);
    }

    public PushNotificationSettingsPage(Context c) {
        super(c);
        mContext = (Activity) c;
        initDialogs();
        initView(c);
    }

    public PushNotificationSettingsPage(Context c, AttributeSet attrs) {
        super(c, attrs);
        mContext = (Activity) c;
        initDialogs();
        initView(c);
    }

    private void initDialogs() {
        passwordChangedDialog = CommonDialogUtils.createPasswordChangedDialog(mContext);
        savePushSettingFailDialog = CommonDialogUtils.createSavePushServiceFail(mContext);
    }

    /**
     * Skips showing while the activity is finishing, so no dialog is attached to a window that is
     * going away.
     */
    private void showDialogs(Dialog dialog) {
        if (!isActivityFinishing()) {
            dialog.show();
        }
    }

    private void initView(Context c) {
        LayoutInflater layoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.pushnotification_page, null);
        addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        // The switch listeners below write the same file and keys; both keys default to false when
        // absent, so a first run shows push off.
        sp = c.getSharedPreferences("mydlink_gcm", Context.MODE_PRIVATE);
        cameraTopbanner = (RelativeLayout) view.findViewById(R.id.camera_topbanner);
        push_switch_txt = (TextView) view.findViewById(R.id.push_switch_txt);
        pushDeviceList = (ListView) view.findViewById(R.id.push_devicelist);
        pushSwitch = (CheckBox) view.findViewById(R.id.push_switch);
        pushsoundSwitch = (CheckBox) view.findViewById(R.id.pushsound_switch);
        pushSettingsTipInit = (TextView) view.findViewById(R.id.push_settings_tip_init);
        pushSettingsTipOpen = (TextView) view.findViewById(R.id.push_settings_tip_open);
        pushSettingsTipClose = (TextView) view.findViewById(R.id.push_settings_tip_close);
        pushsoundSwitchText = (TextView) view.findViewById(R.id.pushsound_switch_txt);

        pushSwitchLayout = (LinearLayout) view.findViewById(R.id.push_switch_id);
        pushsoundSwitchLayout = (LinearLayout) view.findViewById(R.id.pushsound_switch_id);
        // The cast assumes getCameraList returns an ArrayList; this same list is passed to the
        // adapter and iterated by the handler and the checks below.
        devices = (ArrayList<AdvancedDevice>) DeviceProvider.getInstance().getCameraList();
        adapter = new PushDeviceListAdapter(c, devices);
        pushDeviceList.setAdapter(adapter);
        if (DeviceInfo.isTablet(getContext())) {
            cameraTopbanner.setVisibility(View.GONE);
        } else {
            cameraTopbanner.setVisibility(View.VISIBLE);
        }
        // Example: openState=true, openSound=false gives a checked main switch, the open tip and
        // device list visible, and an unchecked sound switch; openState=false hides the list and
        // the sound row and shows only the initial tip.
        boolean openState = sp.getBoolean("openState", false);
        boolean openSound = sp.getBoolean("openSound", false);
        push_switch_txt.setText(getPushSwitchStrId(openState));
        mPushSetting = openState;
        if (openState) {
            pushSwitch.setChecked(true);
            pushsoundSwitchLayout.setVisibility(View.VISIBLE);
            pushSettingsTipOpen.setVisibility(View.VISIBLE);
            pushSettingsTipClose.setVisibility(View.GONE);
            pushSettingsTipInit.setVisibility(View.GONE);
            pushDeviceList.setVisibility(View.VISIBLE);
            if (openSound) {
                pushsoundSwitch.setChecked(true);
            } else {
                pushsoundSwitch.setChecked(false);
            }
        } else {
            pushSwitch.setChecked(false);
            pushsoundSwitchLayout.setVisibility(View.GONE);
            pushSettingsTipOpen.setVisibility(View.GONE);
            pushSettingsTipClose.setVisibility(View.GONE);
            pushSettingsTipInit.setVisibility(View.VISIBLE);
            pushDeviceList.setVisibility(View.GONE);
        }
        // Attached last, after every setChecked above, so loading the initial state does not
        // trigger the listeners' preference writes.
        setListener();
    }

    /**
     * Returns the same string for both states; the argument does not change the label.
     */
    private int getPushSwitchStrId(boolean boo) {
        return R.string.push_notification;
    }

    private void setListener() {
        // Turning on stores openState=true, re-enables the sound row and restores its check from
        // openSound. Turning off stores false. If any device still has push opened, it keeps the
        // device list, the close tip and a greyed, disabled sound row. With none opened, it falls
        // back to the initial tip with the list hidden.
        pushSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                push_switch_txt.setText(getPushSwitchStrId(isChecked));
                if (isChecked) {
                    sp.edit().putBoolean("openState", true).commit();
                    pushSettingsTipOpen.setVisibility(View.VISIBLE);
                    pushSettingsTipClose.setVisibility(View.GONE);
                    pushSettingsTipInit.setVisibility(View.GONE);
                    pushDeviceList.setVisibility(View.VISIBLE);
                    pushsoundSwitchLayout.setVisibility(View.VISIBLE);
                    pushsoundSwitch.setEnabled(true);
                    pushsoundSwitch.setButtonDrawable(R.drawable.checkbox_bg);
                    pushsoundSwitchText.setTextColor(getResources().getColor(R.color.black));
                    // If this changes the check, the sound listener fires and writes back the same
                    // value it was read from, so openSound stays as stored.
                    if (sp.getBoolean("openSound", false)) {
                        pushsoundSwitch.setChecked(true);
                    } else {
                        pushsoundSwitch.setChecked(false);
                    }
                    adapter.notifyDataSetChanged();
                } else {
                    sp.edit().putBoolean("openState", false).commit();

                    if (hasOpenedDevices()) {
                        pushSettingsTipOpen.setVisibility(View.GONE);
                        pushSettingsTipClose.setVisibility(View.VISIBLE);
                        pushSettingsTipInit.setVisibility(View.GONE);
                        pushDeviceList.setVisibility(View.VISIBLE);
                        pushsoundSwitchLayout.setVisibility(View.VISIBLE);
                        pushsoundSwitchLayout.setEnabled(false);
                        pushsoundSwitch.setEnabled(false);
                        pushsoundSwitch.setButtonDrawable(R.drawable.checkbox_bg_unable);
                        pushsoundSwitchText.setTextColor(getResources().getColor(R.color.gray));
                    } else {
                        pushSettingsTipOpen.setVisibility(View.GONE);
                        pushSettingsTipClose.setVisibility(View.GONE);
                        pushSettingsTipInit.setVisibility(View.VISIBLE);
                        pushDeviceList.setVisibility(View.GONE);
                        pushsoundSwitchLayout.setVisibility(View.GONE);
                    }
                    adapter.notifyDataSetChanged();
                }

            }
        });

        // Mirrors the sound check straight into openSound; the device list and tips are not
        // touched.
        pushsoundSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    sp.edit().putBoolean("openSound", true).commit();
                } else {
                    sp.edit().putBoolean("openSound", false).commit();
                }
            }
        });

        // Lets a tap anywhere on the row toggle the switch; the toggle fires the checked-change
        // listener above, which does the storing and visibility changes.
        pushSwitchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox) pushSwitch;
                TextView txt = (TextView) push_switch_txt;
                txt.setText(getPushSwitchStrId(pushSwitch.isChecked()));
                check.setChecked(!pushSwitch.isChecked());
            }
        });
        pushsoundSwitchLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CheckBox check = (CheckBox) pushsoundSwitch;
                check.setChecked(!pushsoundSwitch.isChecked());
            }
        });

    }

    private void dismissProgressDialog() {
        if (!isActivityFinishing()) {
            LoadingProgressDialog.dismissDialog();
        }
    }

    private void showProgressDialog() {
        if (!isActivityFinishing()) {
            LoadingProgressDialog.showCannotCancelLoadingProgress(mContext,
                    R.string.save);
        }
    }

    /**
     * Created without an explicit Looper, so it runs on the thread that built the page and handles
     * GCMHelper's result codes there: 0 on save failure, 1 on success, 2 with the password-changed
     * dialog.
     */
    private Handler mHandler = new Handler() {

        // The progress dialog is dismissed for every message, including unknown codes, so no
        // result leaves it on screen.
        public void handleMessage(Message msg) {
            dismissProgressDialog();
            switch (msg.what) {
                case 0:
                    // saving failed: revert the selection to the saved state
                    for (AdvancedDevice device : devices) {
                        if (device.isOpenedPush()) {
                            device.setSelectedOpenPush(true);
                        } else {
                            device.setSelectedOpenPush(false);
                        }
                    }
                    showDialogs(savePushSettingFailDialog);
                    break;
                case 1:
                    // Success: the pending selection becomes the saved state. Example: a camera
                    // with opened=false, selected=true ends with opened=true.
                    for (AdvancedDevice device : devices) {
                        if (device.isSelectedOpenPush()) {
                            device.setOpenedPush(true);
                        } else {
                            device.setOpenedPush(false);
                        }
                    }
                    break;
                case 2:
                    // Handled like a failure: selections roll back to the saved flags, but the
                    // password-changed dialog is shown instead of the save-failure one.
                    for (AdvancedDevice device : devices) {
                        if (device.isOpenedPush()) {
                            device.setSelectedOpenPush(true);
                        } else {
                            device.setSelectedOpenPush(false);
                        }
                    }
                    showDialogs(passwordChangedDialog);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Returns true at the first device with push opened; an empty list gives false.
     */
    private boolean hasOpenedDevices() {
        boolean isOpen = false;
        for (AdvancedDevice device : devices) {
            isOpen = device.isOpenedPush();
            if (isOpen) {
                break;
            }
        }
        return isOpen;
    }

    /**
     * True as soon as one device's selected flag differs from its opened flag, e.g. opened=true,
     * selected=false; an empty list gives false, so nothing is saved.
     */
    private boolean isSelectedDevicesChanged() {
        boolean isChanged = false;
        for (AdvancedDevice device : devices) {
            boolean opened = device.isOpenedPush();
            boolean selectedOpen = device.isSelectedOpenPush();
            if (opened != selectedOpen) {
                isChanged = true;
                break;
            }
        }
        return isChanged;
    }

    /**
     * Changes are sent when leaving the page. With the switch on, only a changed selection
     * triggers a save. With it off, a close is sent only when GCM is supported and push was on
     * when the page opened; a page that stayed off sends nothing.
     */
    public void onDestroy() {
        super.onDestroy();
        if (pushSwitch.isChecked()) {
            if (isSelectedDevicesChanged()) {
                showProgressDialog();
                GCMHelper.savePushNotification(mHandler, mContext);
            }
        } else {
            if (GCMHelper.isSupportGCM && mPushSetting) {
                showProgressDialog();
                Users user = Users.getCurrentUser();
                // Shadows the devices field and takes the full device list, not only cameras, so
                // the close request covers every device the provider holds.
                List<AdvancedDevice> devices = new ArrayList<AdvancedDevice>();
                devices.addAll(DeviceProvider.getInstance().getDeviceList());
                GCMHelper.closePushNotification(mHandler, devices, mContext, user.getAccount(), user.getPassword());
            }
        }
    }

    /**
     * Back is always consumed (returns true). On a tablet the page notifies its responder with a
     * bundle whose "settingsPage" flag is true; on a phone it stops itself. Other keys go to
     * PageView.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isKeyDown = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (DeviceInfo.isTablet(getContext())) {
                Bundle data = new Bundle();
                data.putBoolean("settingsPage", true);
                notifyResponder(data);
            } else {
                stopPage();
            }
        } else {
            isKeyDown = super.onKeyDown(keyCode, event);
        }
        return isKeyDown;
    }

}
