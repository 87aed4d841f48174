/*
 * Shows a fixed content page under the EULA title with a single Done button that returns to the
 * previous screen. onCreateView inflates the base layout and, in landscape only, paints the
 * content layout white when it is present.
 */
package account;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import app.host.BottomBarFragment;
import app.host.FragmentBase;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;

public class PlaceholderFragment extends BottomBarFragment {

	View rootView;
	RelativeLayout contentLayout;

	@Override
	protected boolean isTopBarVisible() {
		return false;
	}

	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
		config.titleColor = getResources().getColor(R.color.white);
		config.backgroundColor = getResources().getColor(R.color.mydlink_orange);
		config.title = getString(R.string.eula_main_title);
		return config;
	}

	@Override
	protected BottomBarConfig createBottomBarConfig() {
		BottomBarConfig config = new BottomBarConfig();
		config.mode = BottomBarMode.BOTTOMBAR_ONLY_OK;
		// The single OK-style button is labelled Done; onOkClick handles its press.
		config.okText = getString(R.string.menu_done);
		return config;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fgmt_placeholder;
	}


	@Override
	protected void onLeftButtonClick() {

	}

	@Override
	protected void onLeftButtonClick2() {

	}

	@Override
	protected void onRightButtonClick() {

	}

	@Override
	protected void onRightButtonClick2() {

	}

	@Override
	protected void onOkClick() {

		// Done only returns to the previous screen; nothing is saved.
		navigateBack();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);


		contentLayout = (RelativeLayout) rootView
				.findViewById(R.id.fgmt_placeholder_webview_layout);



		// White is applied only in landscape and only when the layout contains
		// fgmt_placeholder_webview_layout; in portrait the layout keeps its own background.
		if (contentLayout != null && LiteUtils.isLandscape(getActivity())) {

			contentLayout.setBackgroundColor(Color.WHITE);

		}


		return rootView;
	}
}
