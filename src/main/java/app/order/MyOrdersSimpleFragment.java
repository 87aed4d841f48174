/*
 * Shows the order history in a different layout; search switching keeps the icon visible, and
 * leaving search only clears the query and hides the keyboard.
 */
package app.order;

import android.view.View;

import app.analytics.AnalyticsHelper;
import app.res3.LayoutRes;

public class MyOrdersSimpleFragment extends MyOrdersFragment {
	@Override
	protected int getLayoutId() {
		return LayoutRes.layoutOrdersSimple;
	}



	@Override
	protected void setSearchMode(boolean isEntry) {
		if (searchMode == isEntry) {
			return;
		}
		
		searchIcon.setVisibility(View.VISIBLE);
		if (isEntry == false) {
			searchInput.setText("");
			AnalyticsHelper.hideKeyboard(getActivity());
		}

		searchMode = isEntry;
	}


}
