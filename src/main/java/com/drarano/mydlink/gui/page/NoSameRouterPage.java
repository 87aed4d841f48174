/*
 * A notice page that fills itself with the router-mismatch layout. Like the manual Wi-Fi page, it
 * hides its own title bar on tablets and shows it on phones.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;

/**
 * 路由器不一致的提示信息
 */
public class NoSameRouterPage extends PageView {

    private RelativeLayout mTitleBar;

    public NoSameRouterPage(Context context) {
        super(context);
        // Inflated without a parent, then added at full size, so the findViewById below searches
        // this layout.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.camera_wireless_not_same, null);
        addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        mTitleBar = (RelativeLayout) findViewById(R.id.wireless_setting_title_layout);
        if (DeviceInfo.isTablet(getContext())) {
            mTitleBar.setVisibility(View.GONE);
        } else {
            this.mTitleBar.setVisibility(View.VISIBLE);
        }
    }
}
