package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.camera.ui.CameraLoginFragment;
import app.nvr.DeviceManager;
import app.nvr.NvrConstants;
import app.nvr.PlaylistManager;
import app.nvr.SessionState;
import app.rentefen.CameraInfo;
import app.res.ViewIds;
import app.tunnel.TunnelManager;
import standin.DeviceServer;
import standin.NvrServer;
import ui.dialog.AbstractDialogFactory;

/**
 * NVR login page (issue 6 job 4) as the device list opens it: password, tunnel, NUSP login, camera list, live view
 * of a channel (its stream opened on the NVR).
 */
@RunWith(RobolectricTestRunner.class)
public class NvrScreenTest {
    static DeviceServer device;

    /** Holds what the device list leaves for the NVR login page: the tunnel manager and the chosen NVR's session. */
    public static class Host extends AbstractDialogFactory {
        @Override
        protected Fragment createInitialFragment() {
            CameraInfo nvr = new CameraInfo();
            nvr.setChannelId(device.deviceId);
            nvr.setStreamName("DNR-312L");
            nvr.setName("B0C554112233");
            SessionState state = new SessionState();
            state.setListener(getDataManager());
            state.setTitle("id_tunnel_ctrl");
            state.setSubtitle("id_nvrPwdData");
            state.setSelectedItem(nvr);
            getDataManager().put("id_tunnel_ctrl", new TunnelManager(this));
            getDataManager().put(NvrConstants.infoDataKey, state);
            return new CameraLoginFragment();
        }
    }

    private NvrServer nvr;

    @Before
    public void setUp() throws Exception {
        device = new DeviceServer(0).start();
        nvr = new NvrServer(5150).start();   // the NVR's view port on the LAN (TunnelWorker service 4)
        nvr.password = "nvr-pw";
        nvr.cameras.add(new NvrServer.Camera("Front door", "DCS-2130", 11, 1));
        nvr.cameras.add(new NvrServer.Camera("Garden", "DCS-5222L", 12, 2));
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE).edit()
                .putString("TunnelServer", "127.0.0.1:" + device.port()).commit();
    }

    @After
    public void tearDown() throws Exception {
        PlaylistManager.getInstance().stop();
        DeviceManager.getInstance().disconnect();
        DeviceManager.getInstance().reset();
        nvr.stop();
        device.stop();
    }

    private static List<TextView> texts(View v, String text, List<TextView> out) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), text, out);
        }
        return out;
    }

    /** Logs in with the password, waits for the channel list and gives the row showing name. */
    private View loginAndFindRow(Host host, String name) throws Exception {
        ((EditText) host.findViewById(ViewIds.password_input)).setText("nvr-pw");
        host.findViewById(ViewIds.connect_button).performClick();
        for (int i = 0; i < 400 && host.getFragmentManager().findFragmentByTag("NvrListFgmt") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(host.getFragmentManager().findFragmentByTag("NvrListFgmt"));
        shadowOf(Looper.getMainLooper()).idle();
        View root = host.getWindow().getDecorView();
        assertEquals(1, texts(root, "Garden", new ArrayList<>()).size());
        List<TextView> found = texts(root, name, new ArrayList<>());
        assertEquals(1, found.size());
        View row = found.get(0);
        while (!row.hasOnClickListeners()) row = (View) row.getParent();
        return row;
    }

    private void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        }
    }

    @Test
    public void passwordConnectsListsTheCamerasAndOpensAChannel() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        loginAndFindRow(host, "Front door").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(host.getFragmentManager().findFragmentByTag("CamLiveview"));
        assertEquals("Front door", PlaylistManager.getInstance().getCurrent().getPlayUrl());
        assertTrue(nvr.requests.contains("USERLOGIN nusp://127.0.0.1/"));
        // live view opens the channel's stream: its size from DESCRIBE, a SETUP session, then PLAY
        waitFor(() -> nvr.requests.contains("PLAY nusp://127.0.0.1/live#11_Low"));
        assertTrue(nvr.requests.toString(), nvr.requests.contains("SETUP nusp://127.0.0.1/live#11_Low"));
        assertTrue(nvr.requests.contains("PLAY nusp://127.0.0.1/live#11_Low"));
        assertEquals(640, PlaylistManager.getInstance().getCurrent().getWidth());
        waitFor(() -> nvr.acks.get() >= 3);   // the player reads the frames off the setup connection
        assertTrue(nvr.acks.toString(), nvr.acks.get() >= 3);
    }

    @Test
    public void aChannelThatStopsAnsweringEndsInTheConnectionError() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        View row = loginAndFindRow(host, "Front door");
        nvr.cameras.get(0).online = false;
        android.app.Dialog progress = ShadowDialog.getLatestDialog();
        row.performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != progress);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, texts(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                host.getString(res.StringRes.connection_failed_message), new ArrayList<>()).size());
        assertTrue(nvr.requests.contains("DESCRIBE nusp://127.0.0.1/live#11_Low"));
        assertFalse(nvr.requests.contains("SETUP nusp://127.0.0.1/live#11_Low"));
    }
}
