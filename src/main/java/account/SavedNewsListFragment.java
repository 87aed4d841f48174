/*
 * Lists the news saved in SessionManager, or shows an empty-state layout when there is none. The
 * list is read once in onCreateView; onResume only asks the existing adapter to redraw, so it has
 * an effect only when the list was non-empty at creation.
 */
package account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.session.SessionManager;
import com.drarano.mydlink.adapter.PromotionAdapter;
import com.drarano.mydlink.lite20.R;

import java.util.List;

public class SavedNewsListFragment extends BottomBarFragment {

	private ListView listView;
	private PromotionAdapter listAdapter;
	private RelativeLayout emptyLayout;
	private View rootView;
	
	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();		
		config.titleColor = getResources().getColor(R.color.white);
		config.backgroundColor = getResources().getColor(R.color.app_theme_color);
		config.title = getResources().getString(R.string.liveview_saved_news);
		return config;
	}

	@Override
	protected int getLayoutId() {		
		return R.layout.fragment_news_saved_list;
	}

	@Override
	protected void onLeftButtonClick() {
		// Not in use
	}

	@Override
	protected void onRightButtonClick() {
		// Not in use
	}

	@Override
	protected BottomBarConfig createBottomBarConfig() {
		// Not in use
		return null;
	}

	@Override
	protected boolean isTopBarVisible() {
		// Not in use
		return false;
	}

	@Override
	protected void onLeftButtonClick2() {
		// Not in use
	}

	@Override
	protected void onOkClick() {		
		// Not in use
	}

	@Override
	protected void onRightButtonClick2() {
		// Not in use
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = super.onCreateView(inflater, container, savedInstanceState);
		listView = (ListView)rootView.findViewById(R.id.news_saved_list);
		emptyLayout = (RelativeLayout)rootView.findViewById(R.id.no_saved_saved_layout);
		
		List newList = SessionManager.getSavedNewsList();
		// A null list and an empty list are treated alike: no adapter is created and only the
		// empty layout is visible.
		if (newList != null && newList.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			emptyLayout.setVisibility(View.GONE);
			listAdapter = new PromotionAdapter(getActivity(), newList);
			listView.setAdapter(listAdapter);
		} else {
			listView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	@Override
	public void onResume() {
		// No adapter exists when the list was empty at creation, so in that case this step does
		// nothing.
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}
}
