/*
 * Shows the news list for the current user. onResume starts one NewsLoadTask per fragment
 * instance; the task shows the loading dialog and reads the user name on the UI thread, refreshes
 * NewsManager in the background, then fills the list or shows the empty text. Tapping an item
 * stores its title and link in SessionManager, then notifies dataListener in landscape or opens
 * WebPageFragment in portrait. If the loading dialog times out, onTimeout shows errorDialog.
 */
package account;

import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import app.dialog.CustomDialog;
import app.dialog.CustomDialog.DialogActionListener;
import app.dialog.DialogFactory.TimeoutCallback;
import app.dialog.DialogView;
import app.host.BottomBarFragment;
import app.host.FragmentBase;
import app.host.HostActivity;
import app.liveview.DeviceUtils;
import app.log.TunnelSettings;
import app.session.NewsManager;
import app.session.SessionManager;
import com.drarano.mydlink.adapter.NewsAdapter;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;

import java.util.ArrayList;
import java.util.Map;

public class NewsFragment extends BottomBarFragment implements TimeoutCallback  {

	private ListView newsList;
	private TextView emptyText;
	private NewsAdapter newsAdapter;
	private DialogView loadingDialog;
	private CustomDialog errorDialog;
	private View rootView;
	/**
	 * Items read from NewsManager after loading; each is a Map whose newsTitle and newsLink
	 * entries the click handler reads.
	 */
	private ArrayList newsItems;
	/**
	 * Non-null once loading has started, which keeps onResume from starting a second load.
	 */
	private NewsLoadTask loadTask;
	
    private final String logTag = "News";

	@Override
	protected FragmentBase.ToolbarConfig createBarConfig() {
		FragmentBase.ToolbarConfig config = new FragmentBase.ToolbarConfig();
		config.titleColor = getResources().getColor(R.color.white);
		config.backgroundColor = getResources().getColor(R.color.app_theme_color);
		config.title = getResources().getString(R.string.label_news);
		return config;
	}

	@Override
	protected int getLayoutId() {
		return  R.layout.fragment_news;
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
	protected BottomBarConfig createBottomBarConfig () {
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
		initViews();
		return rootView;
	}
	
	/**
	 * Called from onCreateView, so the views and dialogs exist before onResume starts the task
	 * that uses them.
	 */
	private void initViews() {
		newsList = (ListView) rootView.findViewById(R.id.news_list);
		emptyText = (TextView)rootView.findViewById(R.id.no_content_text);
		emptyText.setVisibility(View.GONE);

		// Init news loading dialog
		loadingDialog = ((HostActivity) getActivity()).showLoadingDialog(getString(R.string.msg_loading_news), 120000, this);
		
		newsList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View view, int position, long id) {
				// A tap before the list has loaded, or on an empty list, only reveals the empty
				// text.
				if (newsItems == null || newsItems.size() == 0) {					
					TunnelSettings.logStageC(logTag, "initViews", "NewsList size=0");
					emptyText.setVisibility(View.VISIBLE);
					return;
				}
				Map newsData = (Map)newsItems.get(position);				
				String title = (String)newsData.get("newsTitle");
				String link = (String)newsData.get("newsLink");
				// Title and link go to SessionManager before navigating; neither navigation path
				// carries them itself, only a key.
				SessionManager.setNewsTitle(title);
				SessionManager.setNewsLink(link);
				
				TunnelSettings.logStageA(logTag, "initViews", "News title=" + title + " url=" + link);
				
                if (LiteUtils.isLandscape(getActivity())) {
                	if (dataListener != null) {
                		dataListener.onFragmentData(NewsFragment.this, "key_toNewsContent");
                	}
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("WebKey", "WebNewsContent");
                    Fragment fragment = new WebPageFragment();
                    fragment.setArguments(bundle);
                    openFragment(fragment, "WebPage");
                }
			} 
		});
		
		errorDialog = ((HostActivity)getActivity()).showAlertDialog(
                getString(R.string.title_conf_resend_email),
                getString(R.string.msg_timeout),
                getString(R.string.msg_timeout),
                new DialogActionListener() {

                 @Override
                 public void onItemClick2(AdapterView parent, View view,
                         int position, long id) {

                 }

                 @Override
                 public void onCheckedChange(CompoundButton buttonView,
                         boolean isChecked) {

                 }

                 @Override
                 public void onViewClick(View view) {
                     if (view.getId() == R.id.button_1){
                         errorDialog.cancel();
                     }
                 }
             }
             ,false);
	}

	private void hideLoading() {
		if (loadingDialog != null && loadingDialog.isDisplayed()) {
			loadingDialog.dismiss();
		}
	}
	
	@Override
	public void onResume() {
		if (loadTask == null)
		{
			loadTask = new NewsLoadTask();
			loadTask.execute();
		}
		
		// Reattaches the adapter from an earlier load when the view has been rebuilt.
		if (newsList != null && newsAdapter != null)
		{
			newsList.setAdapter(newsAdapter);
		}
		
		super.onResume();
	}
	
	private class NewsLoadTask extends AsyncTask<Void, Void, Integer>{
		
		String userName = "";
		
		@Override
		protected void onPreExecute() {
			loadingDialog.display();

		    // Read on the UI thread before the background step, so loadNews can use the name
		    // without touching the activity.
		    userName = DeviceUtils.getUserData(getActivity(), getDataManager()).getUserName();
		    
			super.onPreExecute();
		}
		
		/**
		 * Runs in the background through doInBackground; it refreshes the manager for that user
		 * and always returns null.
		 */
		protected Integer loadNews(Void... params) {
		    NewsManager newsMgr = NewsManager.getInstance(userName); 
		    newsMgr.refresh();
			return null;
		}
		
		/**
		 * Runs on the UI thread through onPostExecute. It reads the refreshed list from the
		 * NewsManager instance for the same user name, hides the loading dialog, then shows either
		 * the list or the empty text.
		 */
		protected void showResult(Integer result) {
			super.onPostExecute(result);
            
		    NewsManager newsMgr = NewsManager.getInstance(userName);

		    newsItems = newsMgr.getNewsList();
			hideLoading();
			if (newsItems != null && newsItems.size() != 0) {
				TunnelSettings.logStageC(logTag, "initViews", "NewsList size=" + newsItems.size());
				newsAdapter = new NewsAdapter(getActivity(), newsItems);
				newsList.setAdapter(newsAdapter);
			} else {
				TunnelSettings.logStageC(logTag, "initViews", "NewsList size=0");
				emptyText.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return loadNews(params);
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			showResult(result);
		}
	}

	@Override
	public void onTimeout() {
	    // Shows the error dialog only if it is not already open; any exception is printed and
	    // swallowed.
	    try{
    	    if (errorDialog!=null && !errorDialog.isShowing())
    	            errorDialog.show();
	    } catch (Exception e) {
            e.printStackTrace();
        }   
		
	}
}
