/*
 * Settings placeholder page that only inflates the default settings layout to fill its parent and
 * swallows the back key.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageView;

/**
 * @Package com.drarano.mydlink.gui.page
 * @Description: 设置页面
 */
public class SettingsDefaultPage extends PageView {

	
	/**
	 * 构造
	 * @param context
	 */
	public SettingsDefaultPage(Context context) {
		// Each constructor inflates the layout immediately, so the content exists as soon as the
		// page is created.
		super(context);
		initView();
	}
	
	/**
	 * 构造
	 * @param context
	 * @param attrs
	 */
	public SettingsDefaultPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	/**
	 * 构造
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public SettingsDefaultPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}
	
	
	/**
	 * 布局初始化
	 */
	private void initView() {
		 final View page = LayoutInflater.from(getContext()).inflate(R.layout.activity_settings_default, null);
		 addView(page,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	}
	
	
	/**
	 * The back key is reported as handled without doing anything, so it neither closes this page
	 * nor reaches the parent; every other key goes to PageView.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

}
