/*
 * Landscape version of the login page. It reuses LoginFragment but swaps the layout, drops the
 * bottom bar and adds a second login button. That button opens a MasterDetailFragment in local
 * mode, with slide animations. The register and back hooks just defer to LoginFragment.
 */
package app.liveview;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.host.BottomBarFragment;
import com.drarano.mydlink.lite20.R;

public class LoginLandFragment extends LoginFragment implements View.OnClickListener {
    private final String tag = "FgmtLoginLand";
    Button loginButton2;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_login_land;
    }

    @Override
    protected void onRightButtonClick() {
    }

    @Override
    protected void onLeftButtonClick() {
    }

    @Override
    protected BottomBarFragment.BottomBarConfig createBottomBarConfig() {
        return null;
    }

    @Override
    protected boolean isTopBarVisible() {
        return false;
    }

    @Override
    protected void onOkClick() {
    }

    @Override
    protected void onLeftButtonClick2() {
    }

    @Override
    protected void onRightButtonClick2() {
    }

    @Override
    protected void onRegisterClick() {
        super.onRegisterClick();
    }

    @Override
    public void onBackKey() {
        super.onBackKey();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // The second button is looked up in the view returned by LoginFragment's onCreateView, and
        // this fragment is its click listener.
        loginButton2 = (Button) rootView.findViewById(R.id.action_login_2);
        loginButton2.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View v) {
        // Only the second login button is handled here. It passes "id_IsRemoteMode" = false and
        // opens the new fragment under the tag "FgmtMasterDetailEx" with four slide animations.
        if (v.getId() == loginButton2.getId()) {
            MasterDetailFragment masterDetailFragment = new MasterDetailFragment();
            Bundle args = new Bundle();
            args.putBoolean("id_IsRemoteMode", false);
            masterDetailFragment.setArguments(args);
            openFragmentAnimated(masterDetailFragment, "FgmtMasterDetailEx", R.anim.ex_slide_in_right, R.anim.ex_slide_out_left, R.anim.ex_slide_in_left, R.anim.ex_slide_out_right);
        }
    }
}
