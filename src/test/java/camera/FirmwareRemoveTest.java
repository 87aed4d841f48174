/*
 * Runs FirmwareFragment or RemoveDeviceFragment, chosen by the static remove flag, inside Host.
 * Host records each onPageEvent as "eventID=params". Before each test a CloudServer is started and
 * set as the API server, with one account and one bound device. An OpenApiHelper is logged in, and
 * the test waits for its callback before placing it in the camera data. The firmware test expects
 * the version text and an upgrade event. The remove test confirms the dialog, waits for the
 * clear-selection event and checks that the cloud account holds no devices.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.device.CameraData;
import app.device.CameraInfo;
import app.dialog.CustomDialog;
import app.liveview.FirmwareFragment;
import app.liveview.RemoveDeviceFragment;
import app.openapi.OpenApiHelper;
import app.res.ViewIds;
import app.resource2.Ids;
import app.session.SessionManager;
import standin.CloudServer;
import ui.dialog.AbstractDialogFactory;

/**
 * Firmware and remove pages (issue 6 job 3): the firmware page shows the version and asks the host for the cloud
 * upgrade; the remove page unbinds the camera from the account on the cloud stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareRemoveTest {
    /**
     * Static fields so Host, which Robolectric builds itself, can read the camera and page choice
     * set up by the test.
     */
    static CameraData camera;
    static boolean remove;
    /**
     * Cleared before each test, so it holds only the events of the current run.
     */
    static final List<String> hostEvents = new CopyOnWriteArrayList<>();

    /** Opens the page the camera menu opens, with the camera in the host's data; records what the page asks of the host. */
    public static class Host extends AbstractDialogFactory {
        @Override
        protected Fragment createInitialFragment() {
            getDataManager().put("id_camera_data", camera);
            // remove must be set before the activity is built, because this choice is made once,
            // when the activity is created.
            return remove ? new RemoveDeviceFragment() : new FirmwareFragment(camera);
        }

        @Override
        public void onPageEvent(String eventID, Object params) {
            hostEvents.add(eventID + "=" + params);
        }
    }

    private CloudServer cloud;
    private CloudServer.Account account;

    @Before
    public void start() throws Exception {
        hostEvents.clear();
        Application app = RuntimeEnvironment.getApplication();
        cloud = new CloudServer(0);
        cloud.start();
        // The API server preference points at the local cloud, so the login and the unbind go
        // there.
        app.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit().putString("id_api_server", cloud.baseUrl()).commit();
        account = cloud.addAccount("ann@example.com", "secret1");
        // The cloud's device id 30012345 is the same id given to cameraInfo below.
        cloud.addDevice(account, "30012345", "B0C554112233", "DCS-930L", "Hall");
        // The session is initialised before the OpenApiHelper is created and logs in.
        SessionManager.initSession(app);
        OpenApiHelper api = new OpenApiHelper(app, OpenApiHelper.AppEdition.LITE_RETAIL);
        List<Object> logins = new CopyOnWriteArrayList<>();
        api.registerCallback((id, r) -> logins.add(r));
        api.loginWithPassword("api.auto.service.example", "ann@example.com", "secret1", 1019);
        // Waits until the login callback has fired at least once; the result itself is not
        // checked.
        settle(() -> !logins.isEmpty());
        camera = new CameraData() {{
            cameraInfo = new CameraInfo() {{ id = 30012345; name = "Hall"; version = "1.02"; online = true; firmwareStatus = 2; }};
            // The logged-in helper travels with the camera, so the pages use it for cloud calls.
            apiClient = api;
        }};
    }

    @After
    public void stop() {
        cloud.stop();
    }

    private static void settle(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Up to 250 rounds of a looper idle and a 20 ms sleep, about 5 s. It returns quietly on
        // timeout, so callers assert afterwards.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first search for the first view whose tag equals the boxed tag, starting at v itself;
     * returns null if no view in the tree has it.
     */
    static View tagged(View v, int tag) {
        if (Integer.valueOf(tag).equals(v.getTag())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = tagged(((ViewGroup) v).getChildAt(i), tag);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void firmwarePageShowsTheVersionAndAsksTheHostToUpgrade() {
        remove = false;
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // The page shows the version "1.02" prefixed with "v".
        assertEquals("v1.02", ((TextView) host.findViewById(ViewIds.version_text)).getText().toString());
        host.findViewById(Ids.okButton).performClick();
        // The expected 2 matches the firmwareStatus set on the camera in start().
        assertTrue(hostEvents.toString(), hostEvents.contains("id_firmwareupgrade=2"));
    }

    @Test
    public void removeConfirmedUnbindsTheCameraFromTheAccount() throws Exception {
        remove = true;
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.findViewById(Ids.okButton).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The confirm button is found by its tag inside the latest dialog's decor view, then
        // clicked.
        tagged(confirm.getWindow().getDecorView(), CustomDialog.TAG_CONFIRM).performClick();
        // The event's params are null, and string concatenation renders them as "null".
        settle(() -> hostEvents.contains("id_updatedevice_clearselection=null"));
        assertTrue(hostEvents.contains("id_updatedevice_clearselection=null"));
        // The device was bound to this account in start(), so an empty list shows the unbind
        // reached the cloud.
        assertTrue(account.devices.isEmpty());
    }
}
