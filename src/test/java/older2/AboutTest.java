/*
 * Shows AboutPage on the host activity and checks its version line. Seven logo taps leave debug
 * information off, and the eighth turns it on and adds text after the version.
 */
package older2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.page.AboutPage;
import com.drarano.mydlinkbase.app.MydlinkApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** About page: the app's version, and the eighth tap on the logo turns debug information on. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest extends Standins {

    @Test
    public void showsTheVersionAndUnlocksDebugInfoOnTheEighthTap() {
        AboutPage page = show(new AboutPage(host));
        TextView version = page.findViewById(R.id.mydlink_version);
        // The version text starts with a space before the app name.
        assertEquals(" mydlinkLite v3.8.23", version.getText().toString());
        MydlinkApp app = (MydlinkApp) MydlinkApp.getAppContext();
        // Seven taps, one short of the count that enables debug information.
        for (int tap = 0; tap < 7; tap++) {
            page.findViewById(R.id.devicelist_right_logo).performClick();
        }
        assertFalse(app.isDebugInfoEnabled());
        page.findViewById(R.id.devicelist_right_logo).performClick();
        assertTrue(app.isDebugInfoEnabled());
        // Once debug information is on, more text follows the version after a space.
        assertTrue(version.getText().toString().startsWith(" mydlinkLite v3.8.23 "));
    }
}
