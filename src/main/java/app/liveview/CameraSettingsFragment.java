/*
 * Builds the camera settings screen as two grid sections of tiles, each backed by a GridAdapter
 * over a list of Item records. onCreateView reads the camera from fragment data, attaches both
 * grids to their adapters and click listeners, then calls buildItems to fill the lists and
 * updateSectionVisibility to hide any section left empty. Each Item carries an integer type code
 * that SettingsItemClickListener maps to a navigation step, a host action or a new fragment, so
 * buildItems and that listener must agree on the codes.
 */
package app.liveview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.Res;
import app.device.CameraData;
import app.device.CameraDevice;
import app.device.Device.CameraCapability;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.playback.PlaybackFragment;
import app.playback.PlaybackMainPage;

import java.util.ArrayList;
import java.util.List;

public class CameraSettingsFragment extends BottomBarFragment {
    /**
     * Camera record read from fragment data under "id_camera_data" in onCreateView;
     * createBarConfig and buildItems dereference it, so it must be set before they run.
     */
    private CameraData cameraInfo;
    private CameraDevice camera;
    /**
     * Capability set chosen in buildItems: the extended one when the camera reports it, else the
     * base one.
     */
    private CameraCapability config;
    private LinearLayout deviceSection, recordSection;
    private TextView deviceTitle, recordTitle;
    private GridView deviceGrid, recordGrid;
    /**
     * Null until onCreateView creates it together with its adapter; the adapter keeps this same
     * list object, so buildItems fills it in place rather than replacing it.
     */
    private List deviceItems = null;
    private List recordItems = null;
    private GridAdapter deviceAdapter;
    private GridAdapter recordAdapter;
    
    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig cfg = new FragmentBase.ToolbarConfig();
        cfg.backgroundColor = cameraInfo.getBackgroundColor();
        cfg.titleColor = cameraInfo.getTitleColor();
        cfg.title = cameraInfo.getCameraDevice().getDeviceName();
        return cfg;
    }
    
    @Override
    protected BottomBarConfig createBottomBarConfig() {
        return null;
    }
    
    @Override
    protected int getLayoutId() {
        return Res.LayoutIds.cameraSettings;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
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
    
    /**
     * Rebuilds deviceItems on each call, and clearing both lists first keeps repeated calls from
     * adding duplicate tiles. Tile order is device info, playback, settings, notification, then
     * firmware and remove. Example: a disconnected camera without extended capability ends with
     * only the firmware-check tile and the remove tile, because the connection check wipes the
     * first group before those two are added.
     */
    private void buildItems() {
        config = camera.baseCapability;
        if (camera.hasExtendedCapability())
            config = camera.extendedCapability;
        deviceItems.clear();
        recordItems.clear();
        
        Item item = new Item();
        item.iconRes = Res.DrawableIds.deviceInfoIcon;
        item.text = getString(Res.StringRes.deviceInfo);
        item.type = 0;
        deviceItems.add(item);

        if (config.supportsPlayback && !config.playbackDisabled) {
            item = new Item();
            item.iconRes = Res.DrawableIds.playbackIcon;
            item.text = getString(Res.StringRes.playbackLabel);
            item.type = 1;
            deviceItems.add(item);
        }
        
        item = new Item();
        item.iconRes = Res.DrawableIds.settingsIcon;
        item.text = getString(Res.StringRes.cameraSettings);
        item.type = 2;
        deviceItems.add(item);
        
        // Any failure reading the flag, including a missing entry whose null value throws on
        // unboxing, leaves notifications off.
        boolean gcmSupport = false;
        try {
            gcmSupport = (Boolean)getDataManager().get("id_gcm_support");
        } catch (Exception e) {
        }
        
        // The notification tile needs capability support, a device that is not shared, and the
        // stored flag set.
        if (config.supportsNotification && !cameraInfo.isSharedDevice() && gcmSupport) {
            item = new Item();
            item.iconRes = Res.DrawableIds.notificationIcon;
            item.text = getString(Res.StringRes.notificationLabel);
            item.type = 5;
            deviceItems.add(item);
        }
        
        // a camera that is not connected offers none of the items above
        if(!camera.isConnected()){
            deviceItems.clear();
        }
        
        // Firmware and remove tiles are added only for cameras without extended capability,
        // whether connected or not.
        if (!camera.hasExtendedCapability()) {
            item = new Item();
            // Shared devices, remote or shared-account access, and disconnected cameras get the
            // firmware-check label; any other camera gets the update label. The type code is 6
            // either way.
            if (cameraInfo.isSharedDevice() || camera.isRemoteAccess() || camera.isSharedAccount() || !camera.isConnected()) {
                item.iconRes = Res.DrawableIds.firmwareIcon;
                item.text = getString(Res.StringRes.firmwareCheck);
            } else {
                item.iconRes = Res.DrawableIds.firmwareIcon;
                item.text = getString(Res.StringRes.firmwareUpdate);
            }
            item.type = 6;
            deviceItems.add(item);

            item = new Item();
            item.text = getString(Res.StringRes.removeDevice);
            item.iconRes = Res.DrawableIds.removeIcon;
            item.type = 7;
            deviceItems.add(item);
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Camera data is read before super.onCreateView so cameraInfo is already set when anything
        // else uses it, such as createBarConfig.
        cameraInfo = (CameraData)getData("id_camera_data");
        camera = cameraInfo.getCameraDevice();
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Adapters and their lists are created only once, so a recreated view reuses the existing
        // ones; buildItems then clears and refills the lists.
        if (deviceAdapter == null) {
	        deviceItems = new ArrayList();
	        deviceAdapter = new GridAdapter(deviceItems);
        }
        if (recordAdapter == null) {
	        recordItems = new ArrayList();
	        recordAdapter = new GridAdapter(recordItems);
        }
        deviceSection = (LinearLayout)getContentView().findViewById(Res.ViewIds.deviceSection);
        deviceTitle = (TextView)deviceSection.findViewById(Res.ViewIds.sectionTitle);
        deviceTitle.setText(getString(Res.StringRes.deviceTitle));
        deviceGrid = (GridView)deviceSection.findViewById(Res.ViewIds.sectionGrid);
        deviceGrid.setAdapter(deviceAdapter);
        deviceGrid.setOnItemClickListener(new SettingsItemClickListener());
        recordSection = (LinearLayout)getContentView().findViewById(Res.ViewIds.recordSection);
        recordTitle = (TextView)recordSection.findViewById(Res.ViewIds.sectionTitle);
        recordTitle.setText(getString(Res.StringRes.recordTitle));
        recordGrid = (GridView)recordSection.findViewById(Res.ViewIds.sectionGrid);
        recordGrid.setAdapter(recordAdapter);
        recordGrid.setOnItemClickListener(new RecordItemClickListener());
        // buildItems must run before updateSectionVisibility, which decides from the list sizes it
        // leaves behind.
        buildItems();
        updateSectionVisibility();
        return view;
    }
    
    /**
     * Only hides sections; nothing here makes a hidden section visible again, even if its list
     * later fills.
     */
    private void updateSectionVisibility() {
        if (deviceItems.size() == 0)
            deviceSection.setVisibility(View.GONE);
        if (recordItems.size() == 0)
            recordSection.setVisibility(View.GONE);
    }
    
    /**
     * One grid tile: type is the code the click listener dispatches on (0 info, 1 playback, 2
     * settings, 5 notification, 6 firmware, 7 remove), iconRes a drawable id and text the label.
     */
    private final class Item {
        int type;
        int iconRes;
        String text;
        boolean checked = false;
    }
    
    private class GridAdapter extends BaseAdapter {
        private List items = null;
        private LayoutInflater mInflater = null;

        public GridAdapter(List items){
            this.items = items;
            this.mInflater = LayoutInflater.from(getActivity()
                    .getApplicationContext());
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses a recycled row view when given one, keeping its icon and label lookups in a
         * ViewHolder tag so findViewById runs only on first inflation.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = mInflater.inflate(Res.LayoutIds.gridItem, null);
                holder = new ViewHolder();
                holder.icon = (ImageView)convertView.findViewById(Res.ViewIds.itemIcon);
                holder.label = (TextView)convertView.findViewById(Res.ViewIds.itemLabel);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder)convertView.getTag();
            }
            holder.icon.setImageResource(((Item)items.get(position)).iconRes);
            holder.label.setText(((Item)items.get(position)).text);
            return convertView;
        }

        public final class ViewHolder {
            ImageView icon;
            TextView label;
        }
    }
    
    private class SettingsItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position indexes deviceItems directly, which holds because this listener is set only
            // on deviceGrid, whose adapter wraps that list.
            Item item = (Item)deviceItems.get(position);
            int type = item.type;
            if (type == 0) {
                navigateBack();
            } else if (type == 1) {
            	// Landscape mode opens PlaybackMainPage; otherwise PlaybackFragment, each under
            	// its own tag.
            	if(cameraInfo.isLandscapeMode()){
            		openFragment(new PlaybackMainPage(), "PlaybackMainpageLand");
            	}else{
	                openFragment(new PlaybackFragment(), "PlaybackMainpage");
            	}
            } else if (type == 2) {
                CamSettingsFragment fragment = new CamSettingsFragment();
                openFragment(fragment, "CamSettings");
            } else if (type == 3) {
                // Types 3 to 5 hand an action id to the hosting activity, which must be a
                // HostActivity or the cast throws.
                HostActivity activity = (HostActivity)getActivity();
                activity.runHostAction("id_run_cloudnvr", null);
            } else if (type == 4) {
                HostActivity activity = (HostActivity)getActivity();
                activity.runHostAction("id_run_localrecording", null);
            } else if (type == 5) {
                HostActivity activity = (HostActivity)getActivity();
                activity.runHostAction("id_run_notification", null);
            } else if (type == 6) {
                FirmwareFragment fragment = new FirmwareFragment(cameraInfo);
                openFragment(fragment, "CamFirmware");
            } else if (type == 7) {
                openFragment(new RemoveDeviceFragment(), "CamRemoveDevice");
            }
        }
    }

    private class RecordItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            switch (view.getId()) {
                default:
                    break;
            }
        }
    }       
}
