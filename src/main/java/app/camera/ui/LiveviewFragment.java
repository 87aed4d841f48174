/*
 * Lists the cameras of the playlist loaded by the connect step and opens live view for the camera
 * tapped. The Landscape argument chooses the list layout and also whether the toolbar is built by
 * hand into the content container. initCameraList reads the recorder address from DeviceManager,
 * stamps it on online cameras, and binds the whole playlist to a CameraListAdapter whose click
 * positions index that same list. Going back stops the playlist.
 */
package app.camera.ui;

import app.res.LayoutIds;
import app.res.ViewIds;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.rentefen.CameraInfo;
import app.nvr.ItemConverter;
import app.nvr.PlaylistManager;
import app.device.CameraData;
import app.device.CameraDevice;
import app.tunnel.TunnelManager;
import app.nvr.DeviceManager;
import app.device.Device;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying a list of cameras from the playlist.
 */
public class LiveviewFragment extends BottomBarFragment {

    FragmentBase.ToolbarConfig styleConfig;

    String ip;
    int port;

    ListView cameraListView;

    List cameras;

    ItemSelectListener itemListener;

    boolean landscape = false;

    @Override
    protected int getLayoutId() {
        // Reads the flag from the arguments on each call rather than relying on the field.
        landscape = getArguments().getBoolean("Landscape");
        if (landscape) return LayoutIds.camera_list_landscape;
        else return LayoutIds.camera_list;
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        styleConfig = new FragmentBase.ToolbarConfig();
        styleConfig.titleColor = Color.WHITE;
        styleConfig.backgroundColor = 0xff00b0d0;

        // Returns null rather than styleConfig; the colours are kept only in the styleConfig
        // field.
        return null;
    }

    @Override
    protected void setBarConfig(FragmentBase.ToolbarConfig config) {

        landscape = getArguments().getBoolean("Landscape");

        // In landscape the toolbar is inflated here and replaces everything in the content
        // container, and the base class is not called.
        if (landscape) {
            // create toolbar
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View view = inflater.inflate(LayoutIds.toolbar, null);
            ViewGroup parent = getContentContainer();

            TextView titleTextView = (TextView) view.findViewById(ViewIds.toolbar_title);
            ImageButton leftButton = (ImageButton) view.findViewById(ViewIds.toolbar_left);
            ImageButton rightButton = (ImageButton) view.findViewById(ViewIds.toolbar_right);
            ImageButton rightButton2 = (ImageButton) view.findViewById(ViewIds.toolbar_right2);

            rightButton.setVisibility(View.GONE);
            rightButton2.setVisibility(View.GONE);

            // set all toolbar components
            String title = getArguments().getString("ModelName");
            titleTextView.setText(title);

            // Only the left button stays visible, marked as selected.
            leftButton.setSelected(true);

            titleTextView.setTextColor(Color.WHITE);
            view.setBackgroundColor(0xff00b0d0);

            // clean and add view
            parent.removeAllViews();
            parent.addView(view);
            parent.setVisibility(View.VISIBLE);
            return;
        }
        else super.setBarConfig(config);
    }

    @Override
    protected void onLeftButtonClick() {

    }

    @Override
    protected void onRightButtonClick() {

    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onOkClick() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    public void navigateBack() {
        // Stops the playlist before leaving; initCameraList also ends up here when no connection
        // info exists.
        PlaylistManager.getInstance().stop();

        super.navigateBack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initCameraList(view);


    }

    public void startLiveview(CameraInfo camera) {

        CameraDevice camItem = ItemConverter.toRecordView(camera);
        Device.DeviceType type = camItem.getDeviceType();
        // Unknown device types open nothing.
        if (type == Device.DeviceType.UNKNOWN_DEVICE) return;
        CameraData data = new CameraData();

        boolean landscape = getArguments().getBoolean("Landscape");
        if (landscape) data.setLandscape(true);
        else data.setLandscape(false);

        int themeColor = 0xff00b0d0;
        data.setThemeColor(themeColor);
        data.setTextColor(Color.WHITE);
        data.setGroupType(CameraData.GroupType.LITE);
        data.setDevice(camItem);
        data.setCurrentCamera(camItem);
        // Device and current camera are the same converted object; the device info comes from
        // DeviceManager's current device.
        data.setDeviceInfo(DeviceManager.getInstance().getCurrentDevice());

        openFragment(new app.liveview.LiveviewFragment(data), "CamLiveview");
    }

    protected void initCameraList(View view) {

        cameras = PlaylistManager.getInstance().getPlaylist();

        TunnelManager.ConnInfo config = DeviceManager.getInstance().getConnInfo();
        // Without connection info the screen leaves at once and no adapter is set.
        if (config == null) {
            navigateBack();
            return;
        }

        ip = config.getIp();
        port = config.getRemotePort(4);

        List newList = new ArrayList();
        int size = cameras.size();
        // Only online entries get the recorder ip and port as title and index; with three cameras
        // and one offline, two are stamped and all three stay in cameras.
        for (int i = 0; i < size; i++ ) {
            if (((CameraInfo) cameras.get(i)).isOnline()) {
                ((CameraInfo) cameras.get(i)).setTitle(ip);
                ((CameraInfo) cameras.get(i)).setIndex(port);
                newList.add((CameraInfo) cameras.get(i));
            }
        }

        itemListener = new ItemSelectListener() {
            @Override
            public void onItemSelected(int selectedPos) {
                CameraInfo item = (CameraInfo)cameras.get(selectedPos);

                // Tapping an offline row does nothing.
                if (!item.isOnline()) return;
                // The selected camera is made current in PlaylistManager before live view opens.
                PlaylistManager.getInstance().setCurrent(item);
                startLiveview(item);
            }
        };

        // The adapter gets cameras rather than newList, so click positions index the same list
        // that onItemSelected reads.
        CameraListAdapter adapter = new CameraListAdapter(getActivity(), cameras, itemListener);
        cameraListView = (ListView) view.findViewById(ViewIds.camera_list_view);
        cameraListView.setAdapter(adapter);
    }
}
