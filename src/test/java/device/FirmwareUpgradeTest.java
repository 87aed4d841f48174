/*
 * Runs a firmware upgrade end to end against a local cloud server. The test signs in through the
 * API helper, then hands the helper and a one-device upgrade list to the upgrade service through a
 * data manager. It records every status code the service reports. The cloud field is assigned and
 * started inside the test and stopped in tearDown. waitFor idles the main looper between sleeps,
 * so callbacks posted to the main thread run while background network work finishes.
 */
package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.drarano.mydlink.service.FWService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import app.device.FwDevice;
import app.host.DataManager;
import app.host.HostActivity;
import app.openapi.OpenApiHelper;
import app.session.SessionManager;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpgradeTest {
    private CloudServer cloud;

    @After
    public void tearDown() {
        cloud.stop();
    }

    /**
     * Polls up to seconds * 50 times with a 20 ms sleep each, so the bound is about the given
     * seconds (10 gives 500 passes, about 10 s). On timeout it returns without error, and the
     * assertions that follow report the failure.
     */
    private static void waitFor(BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void serviceFollowsTheCloudUpgradeToTheEnd() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        cloud = new CloudServer(0);
        cloud.start();
        // The API helper takes its server address from this preference, so it is written before
        // the helper is built. commit makes the write synchronous.
        app.getSharedPreferences("dlink_lite20", Context.MODE_PRIVATE).edit().putString("id_api_server", cloud.baseUrl()).commit();
        CloudServer.Account account = cloud.addAccount("ann@example.com", "secret1");
        cloud.addDevice(account, "30012345", "B0C554112233", "DCS-930L", "Hall");
        SessionManager.initSession(app);
        OpenApiHelper api = new OpenApiHelper(app, OpenApiHelper.AppEdition.LITE_RETAIL);
        List<Object> logins = new CopyOnWriteArrayList<>();
        api.registerCallback((id, r) -> logins.add(r));
        api.loginWithPassword("api.auto.service.example", "ann@example.com", "secret1", 1019);
        // The login result comes back on the registered callback, and any result ends the wait so
        // the upgrade starts with a session.
        waitFor(() -> !logins.isEmpty(), 10);

        FwDevice hall = new FwDevice();
        // The number and model match the device added to the cloud account above.
        hall.setMydlinkId(30012345);
        hall.setModel("DCS-930L");
        DataManager data = new DataManager();
        data.put("id_openapi_ctrl", api);
        data.put("id_upfw_devs", new ArrayList<>(List.of(hall)));
        List<String> codes = new CopyOnWriteArrayList<>();
        FWService service = Robolectric.buildService(FWService.class).create().get();
        service.setServiceLocator(data);
        service.setCallback(new HostActivity.FwUpgradeCallback() {
            // Each status is cast to StatusInfo and only its code string is kept, so the whole
            // sequence can be compared with one list.
            @Override public void onStatus(Object status) { codes.add(((app.model.StatusInfo) status).getCode()); }
            @Override public void onProgress(int deviceId, int progress) { }
        });
        service.startUpgrade(0, hall);

        waitFor(() -> codes.contains("done"), 25);
        // An exact list comparison, so any extra, missing or reordered status code fails the test.
        assertEquals(List.of("progressing", "done"), codes);
        // The cloud's call log is the failure message, showing which endpoints were hit.
        assertTrue(cloud.calls.toString(), cloud.calls.toString().contains("/api/device/upgrade"));
    }
}
