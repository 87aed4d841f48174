/*
 * A list page built on BottomBarFragment: the content layout is fragmentList, and its MyScrollList
 * is filled from createAdapter. The fragment becomes the list's refresh listener only when
 * isRefreshEnabled returns true. onStop resets the list header through releaseListView.
 */
package app.host;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import com.drarano.framework.ui.control.MyScrollList;

import app.log.AppLog;
import app.resource2.Ids;
import app.resource2.LayoutIds;

public abstract class PullRefreshListFragment extends BottomBarFragment implements MyScrollList.OnRefreshListener {
	public static abstract class ListPageConfig {
		
	}

	private View rootView;
    private MyScrollList listView;

    protected abstract ListPageConfig createListConfig();
    protected abstract ListAdapter createAdapter();
    protected abstract boolean isRefreshEnabled();
	
	@Override
	protected int getLayoutId() {
		return LayoutIds.fragmentList;
	}	
	
	public MyScrollList getListView() {
		return listView;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {		
		rootView = super.onCreateView(inflater, container, savedInstanceState);

        listView = rootView.findViewById(Ids.scrollList);
        
        // The returned config is discarded, so this call matters only for its side effects.
        createListConfig();
        
        listView.setAdapter(createAdapter());
        
        if (isRefreshEnabled())
        	listView.setOnRefreshListener(this);	
        
    	// This applies the bottom bar config a second time, since super.onCreateView already did,
    	// so createBottomBarConfig is called twice per view.
    	applyBottomBarConfig(createBottomBarConfig());

        return rootView;
	}
	
	protected void releaseListView() {
		if (listView != null) {
			listView.resetHeader();
		}
	}
	
	@Override
	public void onStop() {
		// A failure here is logged, so super.onStop still runs.
		try {
			releaseListView();
		}
		catch(Exception e) {
			AppLog.logError("FragmentBaseList", "onStop", e.getMessage());
			e.printStackTrace();
		}
		
		super.onStop();
	}
}
