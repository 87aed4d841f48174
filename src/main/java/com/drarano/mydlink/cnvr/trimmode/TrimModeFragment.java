/*
 * Hosts the trim screen: initViews reads the device id, start time and clip quota from the
 * arguments, binds text views, layout and buttons to the TrimModeViewGroup, then hands it that
 * data. Save opens ClipSaveFragment with the view group's selected start and end times, and Cancel
 * stops playback and goes back. A guide dialog is built hidden in initViews and shown by loadData
 * until its button stores a flag that turns it off.
 */
package com.drarano.mydlink.cnvr.trimmode;

import app.host.BottomBarFragment;
import app.host.FragmentBase;

import app.clip.ClipSaveFragment;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.openapi.ApiCallback;
import app.dialog.CustomDialog;
import app.base.BaseNvrFragment;
import app.sylelix.ui.NvrPageRouterFragment;
import app.res3.LayoutRes;
import app.res3.StringIds;
import app.res3.ViewIds;

public class TrimModeFragment extends BaseNvrFragment implements ApiCallback {
    RelativeLayout timelineLayout;
    LinearLayout controlLayout;
    TrimModeViewGroup trimModeView;
    TextView currentTimeView;
    TextView startTimeView;
    TextView endTimeView;
    Button saveButton;
    Button cancelButton;
    String deviceId;
    protected CustomDialog firstUseDialog;
    /**
     * Holds -1 until initViews; getInt yields 0 when the argument is absent.
     */
    int clipQuota = -1;

    @Override
    protected int getLayoutId() {
        return LayoutRes.fragmentTrimMode;
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        return null;
    }

    @Override
    protected boolean isTopBarVisible() {
        return true;
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    protected void onOkClick() {
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    public void onBackKey() {
        super.onBackKey();
    }

    @Override // android.app.Fragment
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        // Detaches the API given to the view group by setOpenApi in initViews.
        if (trimModeView != null) {
            trimModeView.unregisterOpenApi();
        }
        super.onPause();
    }

    @Override
    protected void initViews() {
        // Arguments must be set; a null bundle makes the first read throw.
        Bundle args = getArguments();
        deviceId = args.getString("mydlinkNo");
        long currentTime = args.getLong("CurrentTime");
        clipQuota = args.getInt("ClipQuota");
        trimModeView = (TrimModeViewGroup) getContentView().findViewById(ViewIds.trimModeViewGroup);
        trimModeView.setOpenApi(getDeviceInfo());
        startTimeView = (TextView) getContentView().findViewById(ViewIds.startTimeText);
        endTimeView = (TextView) getContentView().findViewById(ViewIds.endTimeText);
        currentTimeView = (TextView) getContentView().findViewById(ViewIds.currentTimeText);
        timelineLayout = (RelativeLayout) getContentView().findViewById(ViewIds.timelineLayout);
        controlLayout = (LinearLayout) getContentView().findViewById(ViewIds.controlLayout);
        saveButton = (Button) getContentView().findViewById(ViewIds.saveButton);
        cancelButton = (Button) getContentView().findViewById(ViewIds.cancelButton);
        saveButton.setOnClickListener(new SaveClickListener());
        cancelButton.setOnClickListener(new CancelClickListener());
        // isTableMode returns false here; subclasses can override it to change the flag passed in.
        trimModeView.setIsTable(isTableMode());
        trimModeView.bindTimeViews(startTimeView, endTimeView, currentTimeView, controlLayout, saveButton, cancelButton);
        trimModeView.bindMediaViews(timelineLayout, null);
        trimModeView.setData(currentTime, deviceId, clipQuota);
        // Creates the guide dialog hidden; loadData decides whether to show it.
        showFirstUseDialog(new FirstUseDialogListener());
    }

    @Override
    protected void loadData() {
        // Shows the guide while FIRST_TRIMMODE is unset or true; it needs firstUseDialog from
        // initViews, and a null field would throw here.
        SharedPreferences settings = getActivity().getSharedPreferences("CLOUD_RECORDING", 0);
        if (settings != null && settings.getBoolean("FIRST_TRIMMODE", true)) {
            firstUseDialog.show();
        }
    }

    @Override
    public void onApiResult(int statusCode, Object data) {
    }

    @Override
    public void navigateBack() {
        // Stops playback before leaving; 1002 goes to the router under its page index key.
        trimModeView.stopPlayback();
        setData(NvrPageRouterFragment.pageIndexKey, 1002);
        super.navigateBack();
    }

    protected void openSaveFile(Bundle bundle) {
        Fragment fragment = new ClipSaveFragment();
        fragment.setArguments(bundle);
        openFragment(fragment, "FragmentSaveFile");
    }

    private class SaveClickListener implements View.OnClickListener {
        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            // Reads the view group's start and end fields at click time, so the save screen gets
            // the current selection.
            bundle.putLong("StartTime", trimModeView.startTime);
            bundle.putLong("EndTime", trimModeView.endTime);
            bundle.putString("MydlinkID", deviceId);
            bundle.putInt("SAVE_MODE", 1);
            openSaveFile(bundle);
        }
    }

    private class CancelClickListener implements View.OnClickListener {
        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            navigateBack();
        }
    }

    protected void showFirstUseDialog(CustomDialog.DialogActionListener listener) {
        CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
        config.setLayoutRes(LayoutRes.dialogTrimModeGuide);
        List<Integer> btnIds = new ArrayList<>();
        btnIds.add(Integer.valueOf(ViewIds.guideOkButton));
        config.setItemIds(btnIds);
        this.firstUseDialog = new CustomDialog(getActivity(), config, StringIds.stringId);
        this.firstUseDialog.regAlertListener(listener);
        // Not cancelable, so only the guide's OK button closes it; dismissed at once so it stays
        // hidden until loadData calls show.
        this.firstUseDialog.setCancelable(false);
        this.firstUseDialog.dismiss();
    }

    protected boolean isTableMode() {
        return false;
    }

    private class FirstUseDialogListener implements CustomDialog.DialogActionListener {
        @Override // app.dialog.CustomDialog.DialogActionListener
        public void onCheckedChange(CompoundButton checkedView, boolean checked) {
        }

        @Override // app.dialog.CustomDialog.DialogActionListener
        public void onViewClick(View view) {
            SharedPreferences settings = getActivity().getSharedPreferences("CLOUD_RECORDING", 0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                // Written with commit, which saves synchronously, so loadData skips the guide on
                // later visits.
                editor.putBoolean("FIRST_TRIMMODE", false);
                editor.commit();
            }
            firstUseDialog.dismiss();
        }

        @Override // app.dialog.CustomDialog.DialogActionListener
        public void onItemClick2(AdapterView adapterView, View itemView, int position, long id) {
        }
    }
}
