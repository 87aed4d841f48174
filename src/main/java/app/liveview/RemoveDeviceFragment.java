/*
 * Shows one camera's name, id and model with a single OK button labelled for removal; pressing it
 * opens a confirmation dialog, and confirming sends an unbind request through the camera's API
 * helper with request code 1005 while a progress dialog is shown. onCreateView must run first: it
 * fetches the camera data, registers this fragment as an API callback and builds both dialogs that
 * onOkClick and the result handler use. Results arrive in onApiResult, which either reports
 * maintenance or service shutdown to the host, or, for the pending unbind task, asks the host to
 * clear its selection. Extender cameras get their own layout and a tab bar for navigating to the
 * live view, playback, settings and firmware screens. onDestroy unregisters the callback.
 */
package app.liveview;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;
import app.device.CameraData;
import app.device.CameraInfo;
import app.dialog.CustomDialog;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.log.AppLog;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.playback.PlaybackMainPage;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;

public class RemoveDeviceFragment extends BottomBarFragment implements ApiCallback {

    final String tag = "CamRemoveDevice";

    private DialogView progressDialog;

    private CustomDialog confirmDialog;
    
    private CameraData cameraData;
    private CameraInfo cameraInfo;

    private OpenApiHelper apiClient;
    /**
     * Holds the task returned by unBindDevice; onApiResult only handles a normal response whose
     * task equals this one, so responses to other requests on the same helper are ignored.
     */
    private AsyncTask pendingTask;

    private HostActivity hostActivity;
    
    /**
     * Acts only when the requested state differs from the current one, so repeated calls are
     * harmless; before onCreateView creates the dialog it does nothing.
     */
    private void setProgressVisible(boolean isVisible) {
        if (progressDialog != null) {
            if (isVisible != progressDialog.isShowing()) {
                if (isVisible) {
                    progressDialog.show();
                } else {
                    progressDialog.dismiss();
                }
            }
        }
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        
        // Reads cameraData without a null check, so it relies on onCreateView having fetched the
        // camera data.
        config.backgroundColor  = cameraData.getBackgroundColor(); 
        config.titleColor       = cameraData.getTitleColor();
        config.title            = getString(StringIds.remove_device); 
        return config;
    }

    @Override
    protected int getLayoutId() {
        // Extenders use a separate layout; every other device uses the standard one.
        if(cameraData.isExtender())
        {
            return LayoutIds.remove_device_extender;
        }
        return LayoutIds.remove_device;
    }

    @Override
    protected void setBarConfig(FragmentBase.ToolbarConfig config) {
        // Non-extenders keep the base class bar; only extenders get the custom tab bar built
        // below.
        if (getActivity() != null && cameraData != null) {
            if (!cameraData.isExtender()) {
                super.setBarConfig(config);
                return;
            }

            // extenders get a top bar with tab buttons
            View topBar = LayoutInflater.from(getActivity()).inflate(LayoutIds.toolbar_tabs, null);
            ViewGroup container = getTopBar();
            TextView titleView = (TextView) topBar.findViewById(ViewIds.toolbar_title);
            ImageButton liveviewButton = (ImageButton) topBar.findViewById(ViewIds.tab_liveview);
            ImageButton playbackButton = (ImageButton) topBar.findViewById(ViewIds.tab_playback);
            ImageButton settingsButton = (ImageButton) topBar.findViewById(ViewIds.tab_settings);
            ImageButton removeButton = (ImageButton) topBar.findViewById(ViewIds.tab_remove_device);
            ImageButton firmwareButton = (ImageButton) topBar.findViewById(ViewIds.tab_firmware);
            // Only the remove tab is marked selected, since this screen is the remove page.
            liveviewButton.setSelected(false);
            playbackButton.setSelected(false);
            settingsButton.setSelected(false);
            removeButton.setSelected(true);
            firmwareButton.setSelected(false);

            // Playback is hidden when unsupported or disabled, read from the NVR features for NVRs
            // and from the camera features otherwise; only the non-NVR branch forces the firmware
            // and remove tabs visible, so NVRs keep the layout's default visibility for them.
            if (cameraData.getCameraInfo().isNvr()) {
                if (!cameraData.getCameraInfo().getNvrFeatures().playbackSupported
                        || cameraData.getCameraInfo().getNvrFeatures().playbackDisabled) {
                    playbackButton.setVisibility(View.GONE);
                }
            } else {
                if (!cameraData.getCameraInfo().getFeatures().playbackSupported
                        || cameraData.getCameraInfo().getFeatures().playbackDisabled) {
                    playbackButton.setVisibility(View.GONE);
                }
                firmwareButton.setVisibility(View.VISIBLE);
                removeButton.setVisibility(View.VISIBLE);
            }

            // An offline device loses the live view, playback and settings tabs, overriding the
            // playback decision above; firmware and remove stay. Uses the cameraInfo field set in
            // onCreateView.
            if (!cameraInfo.isOnline()) {
                liveviewButton.setVisibility(View.GONE);
                playbackButton.setVisibility(View.GONE);
                settingsButton.setVisibility(View.GONE);
            }

            // The bar is installed only when a config is given, and it replaces whatever the
            // container held before.
            if (config != null) {
                titleView.setText(config.title);
                titleView.setTextColor(config.titleColor);
                topBar.setBackgroundColor(config.backgroundColor);
                container.removeAllViews();
                container.addView(topBar);
                container.setVisibility(View.VISIBLE);
            }

            liveviewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((HostActivity) getActivity()).navigateTo("CamLiveview");
                }
            });

            playbackButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An existing fragment with this tag is reused by navigating to it; otherwise
                    // a new one is opened under the same tag, so the tag strings here must match
                    // the ones used for lookup.
                    if (((HostActivity) getActivity()).findFragment("PlaybackMainpageLand") != null) {
                        ((HostActivity) getActivity()).navigateTo("PlaybackMainpageLand");
                        return;
                    }
                    openFragment(new PlaybackMainPage(), "PlaybackMainpageLand");
                }
            });

            settingsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((HostActivity) getActivity()).findFragment("CamSettings") != null) {
                        ((HostActivity) getActivity()).navigateTo("CamSettings");
                        return;
                    }
                    openFragment(new CameraSettingsFragment(), "CamSettings");
                }
            });

            firmwareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((HostActivity) getActivity()).findFragment("CamFirmware") != null) {
                        ((HostActivity) getActivity()).navigateTo("CamFirmware");
                        return;
                    }
                    openFragment(new FirmwareFragment(cameraData), "CamFirmware");
                }
            });
        }
    }

    @Override
    protected BottomBarConfig createBottomBarConfig() {
        BottomBarConfig config = new BottomBarConfig();
        // Only an OK button is shown, and it carries the remove label.
        config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
        config.okText = getString(StringIds.remove_button); 
        return config;
    }
    
    @Override
    protected boolean isTopBarVisible() {
        return false;
    }
    
    @Override
    protected void onLeftButtonClick2() {
        
    }

    @Override
    protected void onRightButtonClick2() {
        
    }

    @Override
    protected void onOkClick() {

        // Does not unbind directly; the dialog's confirm button does. The dialog is created in
        // onCreateView, so this needs that to have run.
        confirmDialog.show();
    }

    @Override
    protected void onLeftButtonClick() {

    }

    @Override
    protected void onRightButtonClick() {

    }
    
    @Override
    public void onApiResult(int type, Object response) {

        // The response is cast without a type check, so any non-null object that is not an
        // ApiResponse throws here.
        OpenApiUtils.ApiResponse apiResponse = (OpenApiUtils.ApiResponse) response;
        // Status codes 533 and 431 are checked before the task match, so they hide progress and
        // notify the host even for responses to requests this fragment did not send.
        if (apiResponse != null && (apiResponse.getStatusCode() == 533)) {

            setProgressVisible(false);
            ((HostActivity) getActivity()).sendMessage("id_maintenance", null);
        } else if (apiResponse != null && (apiResponse.getStatusCode() == 431)) {
            setProgressVisible(false);
            ((HostActivity) getActivity()).sendMessage("id_service_shutdown", null);

        } else if (response != null && apiResponse != null
                && pendingTask != null && pendingTask.equals(apiResponse.getTask())) {

            // Reached only when the response belongs to the pending unbind task.
            AppLog.log(tag, "onOpenApiRcv", "--OpenApiHelper.id---" + type);
            // 1005: unbind device request (the request code it was sent with)
            if (apiResponse.getErrorCode() == 1005) {
                // Progress is hidden before the status is examined, whatever the outcome.
                setProgressVisible(false);
                Integer code = apiResponse.getStatusCode();
                // The switch has only a default branch, so every status code ends in the same
                // clear-selection message.
                switch (code) {

                    default: {
                        // Uses the hostActivity field, assigned in onCreateView.
                        hostActivity.sendMessage("id_updatedevice_clearselection", null);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // --------------- fetch data ---------------
        try {
            // Any exception here is printed and swallowed, leaving the fields after the failing
            // step null.
            cameraData = (CameraData) getData("id_camera_data");
            cameraInfo = cameraData.getCameraInfo();
            apiClient = (OpenApiHelper) cameraData.getApiClient();
            // Registration is paired with removeCallback in onDestroy.
            if (apiClient != null) {apiClient.addCallback(this);}
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        View result = super.onCreateView(inflater, container, savedInstanceState);
        
        if (result != null) {
            
            try {

                TextView textViewName = (TextView)result.findViewById(ViewIds.device_name_value);
                textViewName.setText(cameraInfo.getName());

                TextView textViewIdNum = (TextView)result.findViewById(ViewIds.device_id_value);
                // Concatenation with an empty string turns the numeric id into text.
                textViewIdNum.setText("" + cameraInfo.getId());

                TextView textViewModel = (TextView)result.findViewById(ViewIds.device_model_value);
                textViewModel.setText(cameraInfo.getModelName());

                TextView textViewStatusT = (TextView)result.findViewById(ViewIds.device_name_label);
                // Labels come from string resources with a colon appended.
                textViewStatusT.setText(getString(StringIds.label_device_name)+":");

                TextView textViewId = (TextView)result.findViewById(ViewIds.device_id_label);
                textViewId.setText(getString(StringIds.label_device_id) +":");

                TextView textViewMac = (TextView)result.findViewById(ViewIds.device_model_label);
                textViewMac.setText(getString(StringIds.label_device_model) +":");

                TextView textViewExpression = (TextView)result.findViewById(ViewIds.remove_device_note);
                // The note and its detail are joined on two lines.
                textViewExpression.setText(getString(StringIds.remove_device_note) +"\n" + getString(StringIds.remove_device_note_detail));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        
        hostActivity = (HostActivity) getActivity();


        progressDialog = hostActivity.createProgressDialog("", 30000, null);


        String titleText = getString(StringIds.remove_confirm_title);
        String messageText = getString(StringIds.remove_confirm_message);
        String okText = getString(StringIds.remove_confirm_ok);
        // The fourth button label reuses the screen title string.
        String backText = getString(StringIds.remove_device);

        confirmDialog = ((HostActivity)getActivity()).createCustomDialog(
                titleText,
                messageText,
                okText,
                backText,
                new CustomDialog.DialogActionListener() {

                    @Override
                    public void onViewClick(View v) {

                        // The dialog is dismissed first, whichever button was pressed.
                        confirmDialog.dismiss();

                        // Buttons are told apart by their Integer tag; cancel does nothing
                        // further.
                        if (((Integer) v.getTag()).intValue() == CustomDialog.TAG_CANCEL) {

                        } else if (((Integer) v.getTag()).intValue() == CustomDialog.TAG_CONFIRM) {

                            try {
                                String cid = String.valueOf(cameraInfo.getId());
                                // The 1005 request code passed here is what onApiResult compares
                                // against the response's error code. If the call throws, progress
                                // is never shown and pendingTask keeps its old value.
                                pendingTask = apiClient.unBindDevice(cid, 1005);
                                setProgressVisible(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onItemClick2(AdapterView<?> parent, View view,
                                             int position, long id) {}

                    @Override
                    public void onCheckedChange(CompoundButton buttonView,
                                                boolean isChecked) { }
                },
                false);

        return result;
    }
    

    
    @Override
    public void onDestroy() {
        
        // Unregistering stops the shared helper from calling back into this destroyed fragment.
        if (apiClient != null) { apiClient.removeCallback(this); }
        super.onDestroy();
    }
}
