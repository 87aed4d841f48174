/*
 * Calls Users.login directly against the cloud server, with no UI. A successful sign-in returns
 * the account's two devices with the camera's name, LAN address, port and password, and records
 * the cloud as the API site. Failed sign-ins return null and pass an AppEnum error to the
 * listener, which the test collects in order.
 */
package older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.Users;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in through Users and the cloud: the device list it reads, and the error each failure gives. */
@RunWith(RobolectricTestRunner.class)
public class SignInRulesTest extends OlderStandins {

    /**
     * Collects errors from every login call in a test, so their order can be checked at the end.
     */
    private final List<AppEnum> errors = new ArrayList<>();

    /**
     * Returns the device list, or null when sign-in fails.
     */
    private List<AdvancedDevice> login(String password) {
        Users user = Users.getCurrentUser();
        user.setOnErrorListener(errors::add);
        user.setAccount(EMAIL);
        user.setPassword(password);
        return user.login(context());
    }

    @Test
    public void signInReadsTheAccountsDevicesWithTheirLanAddress() {
        List<AdvancedDevice> devices = login(PASSWORD);
        assertEquals(2, devices.size());
        AdvancedDevice cam = devices.get(0);
        assertEquals(camera.deviceId, cam.getMydlinkno());
        assertEquals("Nursery", cam.getDeviceName());
        assertEquals("127.0.0.1", cam.getLocalIP());
        // The first entry of the device info holds the port from the LAN address mapped in setup.
        assertEquals(String.valueOf(camera.port()), cam.getDeviceInfo()[0]);
        assertEquals(CAM_PW, cam.getDevicePassword());
        // The second device is the one added offline in setup.
        assertEquals(false, devices.get(1).getOnline());
        assertEquals(cloudServer.baseUrl(), Users.getCurrentUser().getApiSite());
    }

    @Test
    public void failuresGiveTheirSignInErrors() {
        assertNull(login("wrong"));
        // With the cloud stopped, the next sign-in fails to connect instead of being refused.
        cloudServer.stop();
        assertNull(login(PASSWORD));
        // The wrong password gives the login-failed error, and the unreachable cloud gives the
        // other-error code.
        assertEquals(List.of(AppEnum.SignIn_Login_Fail_2, AppEnum.SignIn_Other_Error_3), errors);
    }
}
