/*
 * A WebPageView that shows the camera-feature guide. It logs an analytics event on each
 * construction and picks the landscape or portrait address from MobilePages according to the
 * tablet check.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.parameterized.MobilePages;
import com.drarano.mydlinkbase.util.GATrackerUtil;

public class HowToUsePage extends WebPageView {

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public HowToUsePage(Context context) {
        super(context);
        GATrackerUtil.trackEvent("How_To_Use", "Enter_How_To_Use", "Enter_How_To_Use", 1);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.how_to_use);
    }

    @Override
    public String getUrl(Context context) {
        // Tablets get mCameraFeaturesL and other devices get mCameraFeaturesP, matching the
        // orientation each screen uses.
        return DeviceInfo.isTablet(context) ? MobilePages.getInstance().mCameraFeaturesL : MobilePages.getInstance().mCameraFeaturesP;
    }
}
