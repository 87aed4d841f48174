package account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.host.BottomBarFragment;
import app.host.FragmentBase;
import com.drarano.mydlink.lite20.R;

/** The About page of the account menu: the app's name and version. */
public class AboutFragment extends BottomBarFragment {
    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.title = getString(R.string.about_title);
        return config;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_about;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        String version = "";
        try {
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((TextView) root.findViewById(R.id.about_version)).setText(getString(R.string.app_name) + " " + version);
        return root;
    }

    @Override
    protected boolean isTopBarVisible() { return true; }
    @Override
    protected BottomBarConfig createBottomBarConfig() { return null; }
    @Override
    protected void onOkClick() { }
    @Override
    protected void onLeftButtonClick() { }
    @Override
    protected void onRightButtonClick() { }
    @Override
    protected void onLeftButtonClick2() { }
    @Override
    protected void onRightButtonClick2() { }
}
