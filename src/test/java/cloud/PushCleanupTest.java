/*
 * Checks sign-in answers from the local cloud server through an OpenApiHelper, and checks that the
 * push update task switches off only the push items of one phone token. Setup adds one account and
 * registers a callback that collects every API response into a shared list. login clears that
 * list, sends the request, and returns the first answer once Cloud.await sees one.
 */
package cloud;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.liveview.MpnUpdateTask;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import standin.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PushCleanupTest {
    Application app;
    CloudServer server;
    CloudServer.Account account;
    OpenApiHelper api;
    final List<OpenApiUtils.ApiResponse> answers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = Cloud.start(app);
        account = server.addAccount("ann@example.com", "secret1");
        api = new OpenApiHelper(app, OpenApiHelper.AppEdition.LITE_RETAIL);
        api.registerCallback((id, r) -> answers.add((OpenApiUtils.ApiResponse) r));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    OpenApiUtils.ApiResponse login(String email, String password) throws Exception {
        answers.clear();
        // The final argument 1019 comes back as the error code of a successful answer, as the
        // first test checks.
        api.loginWithPassword("api.auto.service.example", email, password, 1019);
        Cloud.await(() -> !answers.isEmpty());
        return answers.get(0);
    }

    @Test
    public void signInAnswersWrongPasswordAndUnknownAccount() throws Exception {
        // Per the test name, status 101 answers a wrong password and 413 an unknown account.
        assertEquals(101, (int) login("ann@example.com", "nope").getStatusCode());
        assertEquals(413, (int) login("bob@example.com", "secret1").getStatusCode());
        OpenApiUtils.ApiResponse ok = login("ann@example.com", "secret1");
        assertEquals(200, (int) ok.getStatusCode());
        assertEquals(1019, (int) ok.getErrorCode());
        // A successful sign-in records the server's base URL as the account's site.
        assertEquals(server.baseUrl(), api.getAccount().getSite());
    }

    @Test
    public void mpnUpdateTaskTurnsOffOnlyThisPhonesPushItems() throws Exception {
        // Three items: tokA on two cameras and tokB on one, each with state 1.
        server.setPush(account, "cam1", "tokA", 1);
        server.setPush(account, "cam2", "tokA", 1);
        server.setPush(account, "cam1", "tokB", 1);
        login("ann@example.com", "secret1");

        List<Integer> states = new ArrayList<>();
        MpnUpdateTask task = new MpnUpdateTask(app, "tokA", api, states::add);
        // canStart begins the task; its callback adds each reported state, so the wait ends at the
        // first one.
        task.canStart();
        Cloud.await(() -> !states.isEmpty());

        assertEquals(List.of(MpnUpdateTask.STATE_SUCCESS), states);
        StringBuilder left = new StringBuilder();
        for (CloudServer.PushItem p : account.push) {
            left.append(p.deviceId).append('/').append(p.token).append('=').append(p.state).append(' ');
        }
        // Only the tokA items drop to 0 and the tokB item stays 1, with the server keeping items
        // in insertion order.
        assertEquals("cam1/tokA=0 cam2/tokA=0 cam1/tokB=1 ", left.toString());
    }
}
