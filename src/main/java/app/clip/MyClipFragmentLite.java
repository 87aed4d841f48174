/*
 * Lite variant of the clip screen: no toolbar config and its own layout, so date-filter mode is
 * shown by swapping stateIcon's image instead of a toolbar icon.
 */
package app.clip;

import app.R;
import app.host.FragmentBase;

import android.view.View;

public class MyClipFragmentLite extends MyClipFragment {
    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() { return null; }
    @Override
    protected int getLayoutId() { return R.layout.fragment_recording_lite; }

    @Override
    protected void setDateFilterMode(boolean filterMode) {
        filterByDate = filterMode;
        if (filterMode) {
            stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.go_back));

            deviceView.setVisibility(View.GONE);
            toolbarLayout.setVisibility(View.GONE);
        } else {
            stateIcon.setImageDrawable(getResources().getDrawable(R.drawable.date_filter_mode));

            deviceView.setVisibility(View.VISIBLE);
            toolbarLayout.setVisibility(View.VISIBLE);
        }
    }
}
