package wizard;

import android.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.openapi.OpenApiHelper;
import app.openapi.UserAccount;
import app.wizard.QrcodeFragment;
import app.wizard.WizardConfig;
import ui.dialog.AbstractDialogFactory;

/** The wizard's host as the app's activities are (AbstractDialogFactory over HostActivity), opened on the QR code step. */
public class WizardHost extends AbstractDialogFactory {
    static HashMap<String, Object> map(Object... kv) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static ArrayList<String> list(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /** The config's "Device" table as the app reads it (JSON maps and lists). */
    static WizardConfig catalogue() {
        WizardConfig config = new WizardConfig();
        config.setDeviceTable(map("Camera", map(
                "DCS-8000LH", map("Hardware", map("A1", map("Setup_qig", map("ble", list("led_general"), "direct", list("led_ap_new"), "power", list("cube"))))),
                "DCS-5020L", map("Hardware", map(
                        "A1", map("Setup_qig", map("ethernet", list("conn_eth", "led_general"), "wps", list("conn_wps1", "led_wps"), "power", list("dome"))),
                        "B1", map("Setup_qig", map("ethernet", list("conn_eth", "led_general"), "power", list("dome"))))),
                "DCS-930L", map("Hardware", map("A1", map("Setup_qig", map("ethernet", list("conn_eth", "led_general"), "power", list("cube"))))),
                "DCS-942L", map("Hardware", map("A1", map("Setup_qig", map("direct", list("led_ap_new", "led_general"), "power", list("cube"))))))));
        return config;
    }

    /** The wizard runs for a signed-in user: the catalogue carries the cloud client with the account. */
    @Override
    protected Fragment createInitialFragment() {
        WizardConfig config = catalogue();
        OpenApiHelper client = new OpenApiHelper(this, OpenApiHelper.AppEdition.LITE_RETAIL);
        UserAccount user = new UserAccount();
        user.setEmail("ann@example.com");
        client.setAccount(user);
        config.setOpenApi(client);
        getDataManager().put("WizardLIBDataDef", config);
        return new QrcodeFragment();
    }
}
