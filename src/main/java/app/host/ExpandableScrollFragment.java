/*
 * Builds a vertical stack of collapsible groups inside a ScrollView taken from the subclass
 * layout. After the base page is built, rebuildGroups reads getGroups and, for each group with a
 * header and an adapter, adds the header, the optional footer and a container holding one view per
 * adapter item. Each container is stored in groupViews under its group id. A tap on a header looks
 * up that container, animates it open or shut and reports the new state through onGroupToggled.
 * reload clears the scroll view, rebuilds the groups and then calls onGroupsRebuilt. By default
 * the top bar and bottom bar are both hidden.
 */
package app.host;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;

import java.util.HashMap;
import java.util.List;

import app.log.AppLog;

public abstract class ExpandableScrollFragment extends BottomBarFragment {
	
	/**
	 * groupId is used as the header tag, the container's view id and the groupViews key. If two
	 * groups share an id, the later container wins in the map, so both headers toggle it.
	 */
	public static class ExpandableGroup {
		public int groupId;
		/**
		 * Only the first group's value is used, because the scroll view is looked up once per
		 * build.
		 */
		public int scrollViewId;
		public View headerView;
		public View footerView; // OPTIONAL
		public BaseAdapter adapter; // SET AS THE GROUP CONTAINER'S TAG
	}
	
	/**
	 * Each header gets its own listener, so the flag tracks one group; it starts from
	 * isExpandedByDefault to match the container's initial visibility.
	 */
	class GroupClickListener implements View.OnClickListener {		
		boolean expanded = isExpandedByDefault();
    			
    	@Override
    	public void onClick(View v) {
    		// The tag is the Integer group id set on the header in rebuildGroups.
    		Integer groupId = (Integer) v.getTag();    		    			
	    	if (groupViews != null) {
	    		View view = (View) groupViews.get(groupId);
	    		if (view != null) {
                    if (expanded == false) {
                        expandGroup(view);
                        expanded = true;
                    }
                    else { // COLLAPSE
                        collapseGroup(view);
                        expanded = false;
                    }
                    
	    			// This is reported when the animation starts, not when it ends.
	    			onGroupToggled(groupId, expanded);
	    		}
	    	}    		
    	}    			
	}
	
	ScrollView scrollView;
    /**
     * Maps group id to its item container; it is cleared and refilled by each rebuild.
     */
    HashMap groupViews = new HashMap(); 
    List groups;
    String tag = "FragmentBaseExpandableScroll";
        
    public abstract List getGroups(); // IMPLEMENTED BY CHILD FRAGMENT
    public abstract boolean isExpandedByDefault(); // IMPLEMENTED BY CHILD FRAGMENT
    public abstract void onGroupToggled(int groupId, boolean isExpanded); // IMPLEMENTED BY CHILD FRAGMENT
    protected abstract void onGroupsRebuilt();
    
    private boolean isGroupValid(ExpandableGroup group) {
        return group.headerView != null && group.adapter != null;
    }
    
    private void rebuildGroups() {
    	// The map is cleared even when getGroups returns null, and in that case the scroll view is
    	// left untouched.
    	groups = getGroups();
    	groupViews.clear();
    	
    	if (groups == null) 
            return;
    	
        LinearLayout inner = null;

        for (ExpandableGroup g : (List<ExpandableGroup>) groups) {
        	// The first group's scrollViewId selects the scroll view, which gets one new vertical
        	// layout as its only child. reload nulls scrollView so that this branch runs again.
        	if (scrollView == null) {
	            scrollView = getContentView().findViewById(g.scrollViewId);
	            inner = new LinearLayout(getActivity());
	            inner.setOrientation(LinearLayout.VERTICAL);
	            scrollView.addView(inner);
        	}

            // A group without a header or an adapter is skipped silently.
            if (isGroupValid(g)) {
            	inner.addView(g.headerView);
                g.headerView.setTag(g.groupId);
                g.headerView.setOnClickListener(new GroupClickListener());
                
                // The footer sits directly under the header, above the item container.
                if (g.footerView != null)
                	inner.addView(g.footerView);

                LinearLayout container = new LinearLayout(getActivity());
                container.setOrientation(LinearLayout.VERTICAL);
                container.setId(g.groupId);
                
                // Storing the adapter as the tag lets code holding only the container get back to
                // its adapter.
                container.setTag(g.adapter);
                                
                fillGroup(container, g.adapter);
                                
                inner.addView(container);

                // Collapsed groups start GONE, matching the listener's initial flag.
                if (!isExpandedByDefault())
                    container.setVisibility(View.GONE);

                groupViews.put(g.groupId, container);
            }
        }                
    }

    /**
     * Every item is created fresh (no convertView, no parent) and tagged with its position; an
     * empty adapter leaves an empty container.
     */
    protected void fillGroup(LinearLayout container, BaseAdapter adapter) {
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, null);
            item.setTag(i);
            container.addView(item);
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	View v = super.onCreateView(inflater, container, savedInstanceState);
    	
    	rebuildGroups();
        
        return v;        	
    }
    
    /**
     * The height is captured once, and the view shrinks linearly to zero and then turns GONE. The
     * duration in ms equals the height in dp, for example 300 px at density 2.0 gives 150 ms.
     */
    public void collapseGroup(final View v) {
        final int height = v.getMeasuredHeight();
    	AppLog.logDebug(tag, "collapse", "collapse height=" + height);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float t, Transformation tr) {
                if (t == 1f) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = height - (int) (height * t);
                    v.requestLayout();
                }
            }
            public boolean willChangeBounds() { return true; }
        };

        a.setDuration((int) (height / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }

    /**
     * The view starts at height 0 and grows linearly to the measured height. At the end it is set
     * to WRAP_CONTENT so later content changes still resize it, and the duration follows the same
     * dp rule as collapse.
     */
    public void expandGroup(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v instanceof ListView
                ? measureListHeight((ListView) v)
                : v.getMeasuredHeight();
        AppLog.logDebug(tag, "expand", "Expand height=" + targetHeight);

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float t, Transformation tr) {
                v.getLayoutParams().height = t == 1f ? ViewGroup.LayoutParams.WRAP_CONTENT : (int) (targetHeight * t);
                v.requestLayout();
            }
            public boolean willChangeBounds() { return true; }
        };

        a.setDuration((int) (targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }  
    
    /**
     * Returns null until groups have been built at least once.
     */
    public View findChildView(int id) {
    	if (scrollView != null)
    		return scrollView.findViewById(id);
    	
    	return null;
    }
    
    /**
     * Adds up the item heights measured without constraints; dividers and list padding are not
     * included.
     */
    public int measureListHeight(ListView listView) {
        Adapter adapter = listView.getAdapter();
        int total = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            item.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                         View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            total += item.getMeasuredHeight();
        }
        return total;
    }
    
    public void reload() {
    	// Does nothing before the first successful build.
    	if (scrollView != null) {
    		scrollView.removeAllViews();
    		
    		scrollView = null;
    		
    		rebuildGroups();
    		
    		onGroupsRebuilt();
    	}
    }
    
    protected void onLeftButtonClick() {
	}

	protected void onRightButtonClick() {
	}

	/**
	 * Returning null hides the bottom bar.
	 */
	protected BottomBarConfig createBottomBarConfig() {
		return null;
	}

	protected boolean isTopBarVisible() {
		return false;
	}

	protected void onLeftButtonClick2() {
	}

	protected void onOkClick() {
	}

	protected void onRightButtonClick2() {
	}
}
