/*
 * Puts the app in set-up mode for a camera found in AP mode, then opens the Wi-Fi selection
 * screen. The camera's survey pages are replaced by two networks, and a DCPDevice pointing at the
 * camera server is made current and attached to WirelessController. The test waits for the list to
 * show both networks in survey order, and checks that the first one is chosen as the current
 * network.
 */
package older2;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.CamSelectWifiActivity;
import com.drarano.mydlinkbase.controller.WirelessController;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.WirelessInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceCameraPages;
import standin.DeviceServer;

/** Set-up A: with the camera found in AP mode, the Wi-Fi list shows the networks the camera sees. */
@RunWith(RobolectricTestRunner.class)
public class CameraWifiSetupTest extends Standins {
    /**
     * Survey pages on the camera, so each test can set which networks the camera reports.
     */
    DeviceCameraPages pages;

    /**
     * Runs during base setup, before the camera server starts, so the pages are served from the
     * first request.
     */
    @Override
    void install(DeviceServer camera) {
        pages = DeviceCameraPages.install(camera);
    }

    @Test
    public void wifiListIsTheCamerasSiteSurvey() throws Exception {
        // Clears any networks already in the survey so the list holds exactly the two added here.
        pages.survey.clear();
        pages.survey.add(network("attic", "71", "WPA2PSK", "AES"));
        pages.survey.add(network("garden", "40", "WPAPSK", "TKIP"));
        DCPDevice apCamera = new DCPDevice();    // as a DCP 2.0 answer describes the camera
        apCamera.setIp("127.0.0.1");
        apCamera.setDcpVersion("2.0");
        apCamera.setHttpPort(String.valueOf(camera.port()));
        apCamera.setModelName(camera.model);
        apCamera.setHwVersion("A1");
        apCamera.setMac(camera.mac);
        apCamera.setPassword(CAM_PW);
        // The camera is both the current DCP device and attached as an AdvancedDevice, so the
        // screen can reach it on localhost at the camera server's port.
        WirelessController.getInstance().setCurrentDCPDevice(apCamera);
        WirelessController.getInstance().attach(apCamera.dcpDeviceToAdvancedDevice());

        CamSelectWifiActivity screen = Robolectric.buildActivity(CamSelectWifiActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.babycam_wifi_list);
        // Waits until both networks have been read from the camera.
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Index 1 is "garden", so the survey's order is kept in the list.
        WirelessInfo second = (WirelessInfo) list.getAdapter().getItem(1);
        assertEquals("garden", second.getSsid());
        assertEquals(40, second.getSignal());
        // The first network in the survey becomes the current choice.
        assertEquals("attic", WirelessController.getInstance().getCurrentWifi().getSsid());
    }

    /** One network as the camera's survey page lists it, six lines in this order. */
    private static Map<String, String> network(String ssid, String signal, String auth, String encryption) {
        // A LinkedHashMap keeps the keys in insertion order, so the six lines come out in that
        // order.
        Map<String, String> m = new LinkedHashMap<>();
        m.put("ssid", ssid);
        m.put("signal", signal);
        m.put("mode", "Infrastructure");
        m.put("channel", "6");
        m.put("auth", auth);
        m.put("encryption", encryption);
        return m;
    }
}
