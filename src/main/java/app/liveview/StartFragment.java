/*
 * Shows the start screen in the detail pane, with a point text and icon that can be hidden. A
 * nonzero pointMode passed to the constructor hides both as soon as the view is created. Clicking
 * the text sends the string bbb to the data listener when one is attached.
 */
package app.liveview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.log.AppLog;

public class StartFragment extends BottomBarFragment {
    ImageView pointIcon;
    TextView pointText;
    private final String tag = "FgmtStart";
    /**
     * Zero keeps the point views visible; any other value hides them in onCreateView.
     */
    int pointMode = 0;

    public StartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        this.pointText = (TextView) rootView.findViewById(2131297147);
        this.pointIcon = (ImageView) rootView.findViewById(2131296617);
        // Applied after the views are looked up, since hidePoint only acts on views that exist.
        int mode = this.pointMode;
        if (mode != 0) {
            hidePoint(mode);
        }
        this.pointText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (StartFragment.this.dataListener != null) {
                    StartFragment.this.dataListener.onFragmentData(StartFragment.this, "bbb");
                }
            }
        });
        return rootView;
    }

    @Override
    protected int getLayoutId() {
        return 2131493180;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void onOkClick() {
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.title = "";
        config.titleColor = getResources().getColor(2131099679);
        config.backgroundColor = getResources().getColor(2131099676);
        return config;
    }

    /**
     * Null views are skipped, so a call before onCreateView has no effect; errors are logged under
     * setPointTxt and are not rethrown.
     */
    public void hidePoint(int position) {
        try {
            if (this.pointText != null) {
                this.pointText.setVisibility(View.GONE);
            }
            if (this.pointIcon != null) {
                this.pointIcon.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AppLog.error("FgmtStart", "setPointTxt", "setPointTxt exception, msg=");
            AppLog.error("FgmtStart", "setPointTxt", e.getMessage());
        }
    }

    /**
     * Stores the mode that onCreateView reads; MasterDetailFragment builds every StartFragment
     * through this constructor.
     */
    public StartFragment(int pointMode2) {
        this.pointMode = pointMode2;
    }
}
