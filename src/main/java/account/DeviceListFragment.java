/*
 * Shows the device list held by SessionManager in a plain list under an orange title bar, with no
 * bottom bar. onCreateView inflates the base layout, then binds an ItemAdapter over that list to
 * the device_list ListView; the button handlers do nothing.
 */
package account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.session.SessionManager;
import com.drarano.mydlink.adapter.ItemAdapter;
import com.drarano.mydlink.lite20.R;

import java.util.List;

public class DeviceListFragment extends BottomBarFragment{

    private ItemAdapter deviceAdapter;
    private ListView deviceListView;

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected FragmentBase.ToolbarConfig createBarConfig() {
        FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
        config.titleColor = getResources().getColor(R.color.white);
        config.backgroundColor = getResources().getColor(R.color.mydlink_orange);
        config.title = getResources().getString(R.string.device_list_title);
        return config;
    }

    @Override
    protected BottomBarConfig createBottomBarConfig() {
        // No bottom bar config is supplied for this screen.
        return null;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.frgm_account_devicelist;
    }

    @Override
    protected void onLeftButtonClick() {

    }

    @Override
    protected void onLeftButtonClick2() {

    }

    @Override
    protected void onOkClick() {

    }

    @Override
    protected void onRightButtonClick() {

    }

    @Override
    protected void onRightButtonClick2() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedState){
        View viewRoot = super.onCreateView(inflater, container, savedState);

        // The list is read once per view creation, and the layout must contain device_list because
        // the result of findViewById is used without a null check.
        List dlst = SessionManager.getDeviceList();

        deviceAdapter = new ItemAdapter(getActivity(), dlst);
        deviceListView = (ListView) viewRoot.findViewById(R.id.device_list);
        deviceListView.setAdapter(deviceAdapter);
        return viewRoot;
    }
}
