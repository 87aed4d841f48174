/*
 * Shows a device's firmware version and lets the user start a firmware update, or explains why an
 * update is not possible. onCreateView fills in the version text. When the device is an NVR,
 * offline, updating or busy, it shows "unavailable" text and hides the bottom bar, which removes
 * the update button. In landscape, setBarConfig replaces the toolbar with a navigation bar that
 * goes to live view, playback, settings or device removal, reusing a fragment already registered
 * under that tag. onOkClick sends the firmware status to the host. onDestroy sends cleanup
 * messages when the device is not marked offline but its info reports it as not online.
 */
package app.liveview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import app.device.Device.DeviceType;
import app.device.CameraData;
import app.device.CameraInfo;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import app.host.BottomBarFragment;
import app.host.HostActivity;
import app.log.AppLog;
import app.playback.PlaybackMainPage;
import app.nvr.DeviceManager;

public class FirmwareFragment extends BottomBarFragment {
    private CameraData device;
    private CameraInfo cameraInfo;
    /**
     * Log tag used by onDestroy.
     */
    private final String tag = "CamFirmware";

    public FirmwareFragment(CameraData cameraData) {
        device = cameraData;
    }

    @Override
    protected ToolbarConfig createBarConfig() {
        ToolbarConfig config = new ToolbarConfig();
        // Toolbar colours come from the device, not from fixed resources.
        config.backgroundColor = device.getBackgroundColor();
        config.titleColor = device.getTitleColor();
        config.title = getString(StringIds.firmware_title);

        return config;
    }

    @Override
    protected int getLayoutId() {
        if(device.isLandscape()){
            return LayoutIds.firmware_land;
        }
        return LayoutIds.firmware;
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
    protected BottomBarConfig createBottomBarConfig() {
        BottomBarConfig config = new BottomBarConfig();
        config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
        // A single OK button labelled for firmware update; tapping it runs onOkClick.
        config.okText = getString(StringIds.firmware_update);

        return config;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            // cameraInfo must be set before the view code below and before setBarConfig, which
            // both read it; if this fails, the error is printed, cameraInfo stays null, and the
            // next block's own try catches the fallout.
            setData("id_camera_data", device);
            cameraInfo = device.getCameraInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }

        View view = super.onCreateView(inflater, container, savedInstanceState);
        try {
            TextView updateMessageText = (TextView) view.findViewById(ViewIds.update_message);
            TextView versionText = (TextView) view.findViewById(ViewIds.version_text);
            String version = cameraInfo.getVersion();
            if (version != null && version.length() > 0) {
                // The version gets a "v" prefix, so "1.2.3" shows as "v1.2.3"; a null or empty
                // version shows blank.
                versionText.setText("v" + cameraInfo.getVersion());
            } else {
                versionText.setText("");
            }

            // NVR devices always count as unavailable here, whatever their online state.
            boolean offlineOrBusy = cameraInfo.isNvrDevice() || device.isOffline() || cameraInfo.isUpdating() || cameraInfo.isBusy() || !cameraInfo.isOnline();
            if (offlineOrBusy) {
                ToolbarConfig config = createBarConfig();
                config.title = getString(StringIds.firmware_unavailable);
                setBarConfig(config);

                if (updateMessageText != null) {
                    updateMessageText.setText(getString(StringIds.firmware_unavailable));
                }

                BottomBarConfig bottomConfig = createBottomBarConfig();
                bottomConfig.mode = BottomBarMode.BOTTOMBAR_GONE;
                // Hiding the bottom bar removes the update button, so no upgrade can start from
                // this screen.
                applyBottomBarConfig(bottomConfig);

                // The offline note appears only when the device is not online, not when it is
                // merely busy or updating.
                if (cameraInfo.isOnline() == false) {
                    TextView noteText = (TextView) view.findViewById(ViewIds.note_text);
                    noteText.setText(StringIds.device_offline_note);
                }
            } else {
                ToolbarConfig config = createBarConfig();
                config.title = getString(StringIds.firmware_title);
                setBarConfig(config);
            }
        } catch (Exception e) {
            // Any failure in this block is printed, and the partly filled view is still returned.
            e.printStackTrace();
        }

        return view;
    }

    @Override
    protected void setBarConfig(ToolbarConfig config) {
        // Does nothing when the fragment is detached or has no device.
        if (getActivity() == null || device == null) {
            return;
        }

        if(device.isLandscape()){
            // The landscape bar is inflated fresh on each call and replaces everything in the
            // content container.
            View navbar = LayoutInflater.from(getActivity()).inflate(LayoutIds.nav_bar_land, null);
            ViewGroup contentContainer = getContentContainer();
            TextView titleText = (TextView) navbar.findViewById(ViewIds.nav_title);

            ImageButton liveviewButton = (ImageButton) navbar.findViewById(ViewIds.nav_liveview);
            ImageButton playbackButton = (ImageButton) navbar.findViewById(ViewIds.nav_playback);
            ImageButton settingButton = (ImageButton) navbar.findViewById(ViewIds.nav_settings);
            ImageButton deleteButton = (ImageButton) navbar.findViewById(ViewIds.nav_remove);
            ImageButton versionButton = (ImageButton) navbar.findViewById(ViewIds.nav_firmware);

            liveviewButton.setSelected(false);
            playbackButton.setSelected(false);
            settingButton.setSelected(false);
            deleteButton.setSelected(false);
            // Only the firmware button is highlighted, marking this screen as the current one.
            versionButton.setSelected(true);

            if (device.getCameraInfo().isNvrDevice()) {
                // Playback is hidden when the matching NVR or camera capability is unsupported or
                // locked.
                if (!device.getCameraInfo().getNvrCapability().supported || device.getCameraInfo().getNvrCapability().locked) {
                    playbackButton.setVisibility(View.GONE);
                }
            } else {
                if (!device.getCameraInfo().getCameraCapability().supported || device.getCameraInfo().getCameraCapability().locked) {
                    playbackButton.setVisibility(View.GONE);
                }
                // For cameras the firmware and remove buttons are forced visible; the NVR branch
                // leaves them as the layout defines them.
                versionButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
            }

            // This runs after the capability checks, so an offline device loses live view,
            // playback and settings whatever its capabilities.
            if (cameraInfo.isOnline() == false) {
                liveviewButton.setVisibility(View.GONE);
                playbackButton.setVisibility(View.GONE);
                settingButton.setVisibility(View.GONE);
            }

            // The bar is attached only when a config is given; the listeners below are still set
            // on the bar even when it is not attached.
            if (config != null) {
                titleText.setText(cameraInfo.getName());
                titleText.setTextColor(config.titleColor);
                navbar.setBackgroundColor(config.backgroundColor);
                contentContainer.removeAllViews();
                contentContainer.addView(navbar);
                contentContainer.setVisibility(View.VISIBLE);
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
                    // Reuses a fragment already registered under the tag, and otherwise opens a
                    // new one; settings and remove follow the same pattern.
                    if (((HostActivity) getActivity()).findFragment("PlaybackMainpageLand") != null) {
                        ((HostActivity) getActivity()).navigateTo("PlaybackMainpageLand");
                    } else {
                        openFragment(new PlaybackMainPage(), "PlaybackMainpageLand");
                    }
                }
            });

            settingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((HostActivity) getActivity()).findFragment("CamSettings") != null) {
                        ((HostActivity) getActivity()).navigateTo("CamSettings");
                    } else {
                        openFragment(new CamSettingsFragment(), "CamSettings");
                    }
                }
            });

            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((HostActivity) getActivity()).findFragment("CamRemoveDevice") != null) {
                        ((HostActivity) getActivity()).navigateTo("CamRemoveDevice");
                    } else {
                        openFragment(new RemoveDeviceFragment(), "CamRemoveDevice");
                    }
                }
            });
        } else {
            // Portrait uses the base class toolbar.
            super.setBarConfig(config);
        }
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void onOkClick() {
        // String concatenation turns the firmware status into the text payload of the host
        // message.
        String updateMode = "" + cameraInfo.getFirmwareStatus();
        ((HostActivity) getActivity()).sendHostMessage("id_firmwareupgrade", updateMode);
    }

    @Override
    public void onDestroy() {
        AppLog.debug(tag, "onDestroy", "start");
        
        // Cleanup runs only when the device is not flagged offline but its info reports it as not
        // online.
        if (!device.isOffline() && !cameraInfo.isOnline()) {
            if (cameraInfo.getDeviceType() == DeviceType.CAMERA_DEVICE) {
                // The MAC loses its colons and is lowercased, so "A1:B2:C3:D4:E5:F6" becomes
                // "a1b2c3d4e5f6".
                String uid = cameraInfo.getMac().replace(":", "");
                uid = uid.toLowerCase();
                ((HostActivity) getActivity()).sendHostMessage("id_clearselection", uid);
            } else if (cameraInfo.getDeviceType() == DeviceType.NVR_DEVICE) {
                // For an NVR, the shared DeviceManager instance is released instead.
                DeviceManager.getInstance().release();
            }

            // In landscape the host is also asked to show the master view.
            if (device != null && device.isLandscape()) {
                ((HostActivity) getActivity()).notifyHost("id_show_masterview", null);
            }
        }
        super.onDestroy();
    }
}
