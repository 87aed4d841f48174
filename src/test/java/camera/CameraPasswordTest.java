/*
 * Tests ChangeCameraPasswordFragment against a DeviceServer with camera pages installed, talking
 * to it through CameraCommands. Those commands are registered under the camera's MAC with plain
 * HTTP, user "admin" and an empty password. Each test fills the account, password and confirm
 * fields and clicks OK. With the matching account, the server's password must become the new one
 * and a success toast must appear. With another account, the field must show an error and the
 * server's password must stay empty.
 */
package camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.camera.CameraCommands;
import app.device.CameraData;
import app.device.CameraInfo;
import app.device.DeviceModel;
import app.liveview.ChangeCameraPasswordFragment;
import app.net.ServerConfig;
import app.res.ViewIds;
import app.resource2.Ids;
import camera.connection.ComponentRegistry;
import standin.DeviceCameraPages;
import standin.DeviceServer;
import ui.dialog.AbstractDialogFactory;

/** The camera password page changes the admin password on the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CameraPasswordTest {
    /**
     * Static because Robolectric constructs Host by itself, so the camera is handed to the
     * fragment through this field. start() sets it before any Host is built.
     */
    static CameraData camera;

    public static class Host extends AbstractDialogFactory {
        @Override
        protected Fragment createInitialFragment() { return new ChangeCameraPasswordFragment(camera); }
    }

    private DeviceServer device;

    @Before
    public void start() throws Exception {
        device = new DeviceServer(0);
        DeviceCameraPages.install(device);
        device.start();
        camera = new CameraData() {{
            // user "admin" is the account the form must match; a test entering "guest" is refused.
            cameraInfo = new CameraInfo() {{ mac = "B0C554112233"; user = "admin"; }};
        }};
        // Points the commands at the local server over plain HTTP, logged in as admin with an
        // empty password.
        ServerConfig config = new ServerConfig();
        config.host = "127.0.0.1";
        config.port = device.port();
        config.protocol = ServerConfig.Protocol.ONLY_HTTP;
        config.username = "admin";
        config.password = "";
        // Registered under the same MAC as cameraInfo.mac.
        ComponentRegistry.getInstance().register("B0C554112233", new CameraCommands(config, DeviceModel.NIPCA));
    }

    @After
    public void stop() {
        device.stop();
    }

    @Test
    public void okSendsTheNewPasswordToTheCamera() throws Exception {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        ((EditText) host.findViewById(ViewIds.account_input)).setText("admin");
        ((EditText) host.findViewById(ViewIds.password_input)).setText("newpass1");
        ((EditText) host.findViewById(ViewIds.confirm_password_input)).setText("newpass1");
        host.findViewById(Ids.okButton).performClick();
        // Waits up to 100 rounds of 50 ms sleep plus a looper idle, until any toast exists.
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("newpass1", device.password);
        // The toast only has to contain the success string, not equal it.
        assertTrue(ShadowToast.getTextOfLatestToast().contains(host.getString(app.res.StringIds.change_success)));
    }

    @Test
    public void aWrongAccountIsRefusedWithoutAsking() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        EditText account = host.findViewById(ViewIds.account_input);
        account.setText("guest");
        ((EditText) host.findViewById(ViewIds.password_input)).setText("newpass1");
        ((EditText) host.findViewById(ViewIds.confirm_password_input)).setText("newpass1");
        host.findViewById(Ids.okButton).performClick();
        // The account "guest" differs from cameraInfo.user, so the field's error must be the
        // incorrect-account hint.
        assertEquals(host.getString(app.res.StringIds.incorrect_account_hint), String.valueOf(account.getError()));
        // The server's password is still empty, so the refused change never reached it.
        assertEquals("", device.password);
    }
}
