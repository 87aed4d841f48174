/*
 * Shows a sound detection control for one camera. onCreateView fetches the camera data, info and
 * settings, lets the base class build the view, then finds the SoundDetection view in the content
 * and initializes it with the camera data, a host and the port before setting its current dB value
 * from the settings. No bottom bar is configured and every button handler is empty.
 */
package app.liveview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.CameraSettings;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ViewIds;
import com.drarano.mydlink.fragment.view.SoundDetection;

public class SoundDetectionFragment extends BottomBarFragment {

    private CameraData cameraData;
    private CameraInfo cameraInfo;
    private CameraSettings cameraSettings;
    private SoundDetection soundDetectionView;

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        
        // Reads cameraData without a null check, so it relies on onCreateView having fetched it.
        config.backgroundColor  = cameraData.getBackgroundColor(); 
        config.titleColor       = cameraData.getTitleColor();
        config.title            = getString(StringIds.sound_detection); 
        return config;
    }
    
    @Override
    protected int getLayoutId() {
        return LayoutIds.sound_detection;
    }

    @Override
    protected BottomBarConfig createBottomBarConfig() {
        // Returning null gives this screen no bottom bar.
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
    protected void onRightButtonClick2() {
    }
    
    @Override
    protected void onOkClick() {
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
    }
    

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        
        // --------------- fetch data ---------------
        cameraData = (CameraData) getData("id_camera_data");
        // Nothing here is caught, so missing camera data throws and stops view creation.
        cameraInfo = cameraData.getCameraInfo();
        cameraSettings = cameraData.getSettings();

        View result = super.onCreateView(inflater, container, savedInstanceState);

        // --------------- find composites ---------------
        soundDetectionView = (SoundDetection) getContentView().findViewById(ViewIds.sound_detection_view);
        
        // NVRs are reached through their NVR host and other devices through their camera host;
        // both use the same port.
        if (cameraInfo.isNvr()) {

            soundDetectionView.initialize(cameraData, cameraInfo.getNvrHost(), cameraInfo.getPort());
        } else {

            soundDetectionView.initialize(cameraData, cameraInfo.getCameraHost(), cameraInfo.getPort());
        }

        // The stored dB value is applied only after initialize has set up the view.
        soundDetectionView.setNewDBValue(cameraSettings.dbValue);

        return result;
    }
    
    @Override
    public void onDestroy() {
        
        super.onDestroy();
    }

}
