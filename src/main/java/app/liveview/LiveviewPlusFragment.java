/*
 * A full-screen, landscape-only version of LiveviewFragment with its own layout. It enters full
 * screen on creation and ignores fullscreen toggling. On every resume it keeps the screen on and
 * locks sensor landscape. stopAllResources tears down the timer, player, registry entries, audio,
 * tunnel listener and lullaby panel.
 */
package app.liveview;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.device.AudioSettings;
import app.device.CameraData;
import app.res.LayoutIds;
import app.log.AppLog;
import camera.connection.ComponentRegistry;
import camera.connection.PlayerRegistry;

public class LiveviewPlusFragment extends LiveviewFragment {
    private static String LOG_TAG = "CamLiveviewPlus";

    public LiveviewPlusFragment(CameraData cameraData) {
        super(cameraData);
    }

    @Override
    protected int getLayoutId() {
        return LayoutIds.liveview_plus;
    }


    @Override
    protected void stopAllResources() {
        AppLog.debug(LOG_TAG, "stopAll", "start");

        // The timer is cancelled and its running flag cleared together, so a later start sees a
        // consistent state.
        if(countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
            timerRunning = false;
        }

        if(camPlayer != null) {
            camPlayer.stopPlayer(true);
            if(mediaView != null) {
                mediaView.clearViews();
            }
        }

        // Both registries are keyed by the device MAC, and the entry is removed from each.
        ComponentRegistry.getInstance().unregister(device.getMac());
        PlayerRegistry.getInstance().unregister(device.getMac());

        if(recorder != null) {
            recorder = null;
        }

        AudioSettings.setEnabled(false);
        // Streaming is stopped only when babyAudio is set.
        if(babyAudio)
        {
            stopStreaming();
        }
        resetState();

        if(tunnelManager != null) {
            tunnelManager.removeListener(this);
        }

        if(lullabyPanel != null)
        {
            lullabyPanel.release();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        enterFullscreen();
        return view;
    }

    /**
     * Left empty so the view stays full screen.
     */
    @Override
    protected void toggleFullScreen() {
    }

    @Override
    public void onResume() {
        super.onResume();
        AppLog.debug(LOG_TAG, "onResume", "start");
        getActivity().getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Set after super.onResume, so this landscape request takes effect over any orientation
        // request made there.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

}
