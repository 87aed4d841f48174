/*
 * Static placeholder page: each constructor inflates the no-device layout and adds it so it fills
 * the page, with no listeners or state.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageView;

public class NoDevicesPage extends PageView {

	public NoDevicesPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public NoDevicesPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public NoDevicesPage(Context context) {
		super(context);
		initView();
	}

	private void initView() {

		LayoutInflater inflater = LayoutInflater.from(getContext());
		// Inflating with a null root drops the layout root's own layout attributes; the
		// MATCH_PARENT params passed to addView apply instead.
		View view = inflater.inflate(R.layout.page_nodevice, null);
		LinearLayout.LayoutParams pp;
		pp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		addView(view, pp);

	}
}
