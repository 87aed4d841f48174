/*
 * Sets the default locale to German and opens the help screen from the camera list's help button.
 * It checks that the screen loads the German help page from the app's assets, that this file holds
 * a live view heading, and that OK closes the screen.
 */
package oldest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.ui.CameraListActivity;
import com.drarano.mydlink.ui.HelpActivity;

import java.io.InputStream;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {
    /**
     * The JVM-wide default locale is captured at construction so the German one set by the test is
     * put back afterwards and does not leak into other tests.
     */
    private final Locale saved = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(saved);
    }

    @Test
    public void helpButtonShowsTheHelpPageOfTheLocale() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        CameraListActivity list = Robolectric.buildActivity(CameraListActivity.class).setup().get();
        list.findViewById(R.id.ibtnHelp).performClick();
        Intent help = shadowOf(list).getNextStartedActivity();
        HelpActivity page = Robolectric.buildActivity(HelpActivity.class, help).setup().get();

        WebView web = page.findViewById(R.id.webviewHelp);
        // The asset file name carries the language code of the default locale.
        assertEquals("file:///android_asset/help_de.html", shadowOf(web).getLastLoadedUrl());
        try (InputStream in = page.getAssets().open("help_de.html")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("<h2>Live view</h2>"));
        }
        page.findViewById(R.id.ibtnOk).performClick();
        assertTrue(page.isFinishing());
    }
}
