/*
 * Robolectric tests for the fragment stack and the dialog helpers that an activity gets from
 * AbstractDialogFactory and HostActivity. Host supplies a Page as its first fragment. Page is a
 * minimal FragmentBase with no toolbar config and empty button handlers. One test walks through
 * opening, finding, going back, navigating to a tag and going back at the root. The other clicks
 * dialog buttons and checks the tag the listener receives.
 */
package base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import app.R;
import app.dialog.CustomDialog;
import app.host.FragmentBase;
import ui.dialog.AbstractDialogFactory;

@RunWith(RobolectricTestRunner.class)
public class HostActivityTest {

    /** A host as the app's activities are: AbstractDialogFactory over HostActivity. */
    public static class Host extends AbstractDialogFactory {
        @Override
        protected Fragment createInitialFragment() { return new Page(); }
    }

    public static class Page extends FragmentBase {
        /**
         * Returning null leaves the page without a toolbar config; these tests only exercise the
         * stack.
         */
        @Override protected ToolbarConfig createBarConfig() { return null; }
        @Override protected int getLayoutId() { return R.layout.fragment_base; }
        @Override protected void onLeftButtonClick() {}
        @Override protected void onRightButtonClick() {}
    }

    @Test
    public void fragmentStackOpensFindsAndGoesBack() {
        ActivityController<Host> c = Robolectric.buildActivity(Host.class).setup();
        Host host = c.get();
        Fragment root = host.getCurrentFragment();
        assertTrue(root instanceof Page);

        Page second = new Page();
        ((Page) root).openFragment(second, "second");
        // Opening a fragment from a page puts it on top of the host's stack under the given tag.
        assertSame(second, host.getCurrentFragment());
        assertSame(second, host.findFragment("second"));

        Page third = new Page();
        second.openFragment(third, "third");
        // Both lookups, findFragment and findFragmentByTag, return the page registered under a
        // tag.
        assertSame(third, host.findFragmentByTag("third"));

        host.onBackPressed();              // the registered page gets the key and steps back
        assertSame(second, host.getCurrentFragment());
        // Stepping back removes the top page, so its tag no longer resolves.
        assertNull(host.findFragmentByTag("third"));

        host.openFragment(new Page(), "fourth");
        // navigateTo pops the pages above the tagged one, here fourth, which leaves second on top.
        host.navigateTo("second");          // back to a tagged step
        assertSame(second, host.getCurrentFragment());

        second.navigateBack();
        assertSame(root, host.getCurrentFragment());
        ((Page) root).navigateBack();       // at the root the host finishes
        // With only the root left, navigateBack finishes the host instead of popping.
        assertTrue(host.isFinishing());
    }

    @Test
    public void dialogButtonReachesItsListener() {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        final List<Object> clicked = new ArrayList<>();
        CustomDialog dialog = host.createConfirmDialog("Delete", "Keep", "Title", "Delete the clip?",
                new CustomDialog.DialogActionListener() {
                    @Override public void onViewClick(View v) { clicked.add(v.getTag()); }
                }, false);
        dialog.show();
        ((Button) dialog.findViewById(R.id.button_2)).performClick();
        // The listener receives the clicked button itself, and its tag tells which button it was;
        // the list collects tags from both dialogs.
        assertEquals(CustomDialog.TAG_BUTTON_TWO, clicked.get(0));

        CustomDialog one = host.createAlertDialog("OK", "Note", "Saved", new CustomDialog.DialogActionListener() {
            @Override public void onViewClick(View v) { clicked.add(v.getTag()); }
        }, true);
        one.show();
        // A one-button alert tags its button TAG_SINGLE_BUTTON, so the test finds it by that tag;
        // its click becomes entry 1 of the shared list.
        one.findViewByTag(CustomDialog.TAG_SINGLE_BUTTON).performClick();
        assertEquals(CustomDialog.TAG_SINGLE_BUTTON, clicked.get(1));
    }
}
