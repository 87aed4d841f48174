/*
 * A web page showing the new-features help. It records a tracking event with value 1 each time it
 * is constructed, and its URL picks the tablet or phone variant from MobilePages.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;

import com.drarano.mydlink.R;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.parameterized.MobilePages;
import com.drarano.mydlinkbase.util.GATrackerUtil;

public class NewFeaturesPage extends WebPageView {

    public NewFeaturesPage(Context context) {
        super(context);
        GATrackerUtil.trackEvent("New_Features", "Enter_New_Features",
                "Enter_New_Features", 1);
    }
    
    @Override
    public String getTitle(Context context) {
        return context.getString(R.string.new_features);
    }

    @Override
    public String getUrl(Context context) {
        return DeviceInfo.isTablet(context) ? 
                MobilePages.getInstance().mHelpNewFeaturesL : MobilePages.getInstance().mHelpNewFeaturesP;
    }

}
