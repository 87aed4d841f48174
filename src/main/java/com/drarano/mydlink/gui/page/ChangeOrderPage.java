/*
 * Shows a page whose content is only the change-order layout, which fills the whole page. Every
 * constructor runs the same inflation after passing its arguments to the superclass.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageView;

public class ChangeOrderPage extends PageView {
	
	    public ChangeOrderPage(Context context) {
	        super(context);
	        initView();
	    }

	    public ChangeOrderPage(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        initView();
	    }

	    public ChangeOrderPage(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	        initView();
	    }

	    private void initView() {
	        // Inflates with no parent and then adds the view with MATCH_PARENT in both directions,
	        // so the layout fills the page.
	        View page = LayoutInflater.from(getContext()).inflate(R.layout.change_order_page ,null);
	        this.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
	    }
}
