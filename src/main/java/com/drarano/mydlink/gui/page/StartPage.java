/*
 * Start page that only inflates the start layout to fill its parent when constructed.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageView;

public class StartPage extends PageView {

	public StartPage(Context context) {
		super(context);
		initView(context);
	}

	public StartPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public StartPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// Uses the constructor's context to fetch the system inflater. The root is inflated
		// without a parent, then added with MATCH_PARENT width and height.
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View page = inflater.inflate(R.layout.start_page, null);
		addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
}
