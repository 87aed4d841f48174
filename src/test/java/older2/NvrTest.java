package older2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageContainer;
import com.drarano.mydlink.gui.page.NvrListPage;
import com.drarano.mydlink.gui.page.NvrLivePage;
import com.drarano.mydlink.gui.page.NvrLoginPage;
import com.drarano.mydlinkbase.entity.AdvancedDevice;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.DeviceServer;
import standin.NvrServer;

/** NVR: signed in as admin through the tunnel's NVR port, the list page shows the NVR's cameras and which are online; an online one plays live. */
@RunWith(RobolectricTestRunner.class)
public class NvrTest extends Standins {
    NvrServer nvr;

    @Override
    void install(DeviceServer device) {
        device.model = "DNR-312L";
    }

    @After
    public void stopNvr() throws Exception {
        if (nvr != null) nvr.stop();
    }

    @Test
    public void loginListsTheNvrCameras() throws Exception {
        nvr = new NvrServer(5150).start();    // the NVR's view port (tunnel service 4)
        nvr.password = "nvrpw";
        nvr.cameras.add(new NvrServer.Camera("Front door", "DCS-2130", 11, 1));
        nvr.cameras.add(new NvrServer.Camera("Garden", "DCS-5222L", 12, 2));
        nvr.cameras.get(1).online = false;
        NvrLoginPage login = show(new NvrLoginPage(host));
        ((EditText) login.findViewById(R.id.edtPassword)).setText("nvrpw");
        login.findViewById(R.id.btnLogin).performClick();
        PageContainer pages = (PageContainer) login.getParent();
        waitFor(() -> pages.peekView() instanceof NvrListPage);
        ListView list = pages.peekView().findViewById(R.id.lstCameras);
        assertEquals(2, list.getAdapter().getCount());
        AdvancedDevice front = (AdvancedDevice) list.getAdapter().getItem(0), garden = (AdvancedDevice) list.getAdapter().getItem(1);
        assertEquals("Front door", front.getDeviceName());
        assertTrue(front.getOnline());
        assertEquals("Garden", garden.getDeviceName());
        assertFalse(garden.getOnline());
        list.performItemClick(list, 0, 0);    // the online camera opens its live view, which plays its stream
        waitFor(() -> nvr.acks.get() > 0);
        assertTrue(pages.peekView() instanceof NvrLivePage);
        assertTrue(nvr.acks.get() > 0);    // frames of camera 11 reached the player
    }
}
