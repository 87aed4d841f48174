/*
 * Runs LaunchActivity twice to check the first-start flow and the one that follows. The first
 * launch stops on the data-cost reminder dialog and starts nothing. After the reminder is ticked
 * and accepted, NewFeaturesActivity is started and the device table knows the DCS-930L. The second
 * launch goes straight to MainActivityForPhone, so both the reminder choice and the new-features
 * screen were remembered.
 */
package older;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.LaunchActivity;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlink.gui.NewFeaturesActivity;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The older line's start: device table refresh (the asset copy when the config site is out of reach), data-cost reminder, new features once per version. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends OlderStandins {

    /**
     * The last dialog is kept before launching so that a new dialog is noticed by identity. The
     * helper returns the started activity's intent, or null when launch stopped on a dialog.
     */
    private Intent launch() throws InterruptedException {
        Dialog before = ShadowDialog.getLatestDialog();
        LaunchActivity a = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        waitFor(() -> ShadowDialog.getLatestDialog() != before || shadowOf(a).peekNextStartedActivity() != null || a.isFinishing());
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void firstStartRemindsOfDataCostThenShowsNewFeaturesThenGoesToSignIn() throws Exception {
        // Null means the first start stopped on the reminder.
        assertEquals(null, launch());
        Dialog reminder = ShadowDialog.getLatestDialog();
        assertEquals(context().getString(R.string.unexpected_cost_reminder_title),
                ((TextView) reminder.findViewById(R.id.customTitle)).getText().toString());
        assertTrue(ParameterizedSupportDeviceHelper.deviceParameters.isCamera("DCS-930L"));
        // Ticks the box so the reminder does not come back, which lets the second launch go
        // straight to the phone screen.
        reminder.findViewById(R.id.remind_me_check).performClick();
        reminder.findViewById(R.id.buttonRight).performClick();
        LaunchActivity first = (LaunchActivity) reminder.getOwnerActivity();
        // The new features start is read from the application.
        Intent next = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(NewFeaturesActivity.class.getName(), next.getComponent().getClassName());

        // The new features for this version were already shown, so this launch goes on to the
        // phone's main screen.
        Intent second = launch();
        assertEquals(MainActivityForPhone.class.getName(), second.getComponent().getClassName());
    }
}
