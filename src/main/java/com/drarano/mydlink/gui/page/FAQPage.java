/*
 * A WebPageView that shows the FAQ. It logs an analytics event each time one is created and
 * chooses the landscape or portrait FAQ address from MobilePages by the tablet check.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.parameterized.MobilePages;
import com.drarano.mydlinkbase.util.GATrackerUtil;

public class FAQPage extends WebPageView {
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public FAQPage(Context context) {
        super(context);
        GATrackerUtil.trackEvent("FAQ", "Enter_FAQ", "Enter_FAQ", 1);
    }

    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.faq);
    }

    @Override
    public String getUrl(Context context) {
        // Tablets get mFaqL and other devices get mFaqP, matching their forced orientations.
        return DeviceInfo.isTablet(context) ? MobilePages.getInstance().mFaqL : MobilePages.getInstance().mFaqP;
    }
}
