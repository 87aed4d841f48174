package older;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.dcp.DCPDevice;

import java.net.DatagramSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The LAN list: on Wi-Fi the device list page finds the (registered) camera by DCP (the app's DCP address settings point at the camera stand-in). */
@RunWith(RobolectricTestRunner.class)
public class LanDevicesTest extends OlderStandins {

    @Test
    public void theDeviceListFindsTheCameraOnTheLan() throws Exception {
        int replyPort;
        // Binding port 0 gets a free port from the system; the socket is closed at once so the
        // port can be used for replies.
        try (DatagramSocket free = new DatagramSocket(0)) {
            replyPort = free.getLocalPort();
        }
        // The camera server and the app's dcp_reply_port setting are both given that port.
        camera.dcpReplyPort = replyPort;
        camera.mydlinkNo = String.valueOf(camera.deviceId);
        context().getSharedPreferences("dlink", Context.MODE_PRIVATE).edit()
                .putString("dcp_host", "127.0.0.1").putString("dcp_port", String.valueOf(camera.dcpPort()))
                .putString("dcp_local_port", "0").putString("dcp_reply_port", String.valueOf(replyPort)).commit();
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected Wi-Fi network as the active one.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        DeviceListTest.signedIn();
        waitFor(() -> !DCPController.getInstance().getDCPDeviceList().isEmpty());
        DCPDevice found = DCPController.getInstance().getDCPDeviceList().get(0);
        // The found MAC is upper-cased before comparison, so its case in the reply does not
        // matter.
        assertEquals(camera.mac, found.getMac().toUpperCase());
        assertEquals(camera.model, found.getModelName());
    }
}
