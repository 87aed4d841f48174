/*
 * Builds the account-binding prompt text from two string resources, and looks up drawable or
 * string IDs by name in the app's own package, falling back to a caller-given ID when the name is
 * null or not found.
 */
package com.drarano.mydlink.util;

import android.content.Context;

import com.drarano.mydlink.R;
import com.drarano.mydlinkbase.util.DlinkUtils;

public class ResourceUtils {

    public static String getBindingAccountContext(Context context, String account) {
        // The result is the label, a colon and newline, the account, a blank line, then the
        // description.
        return context.getString(R.string.mydlink_account) + ":\n" + account + "\n\n" + context.getString(R.string.autobinding_request_description);
    }

    public static int getDrawableId(Context context, String name, int defaultId) {
        String appVersionName = DlinkUtils.getAppPackageName(context);
        // A null name is looked up as the empty string, which finds no resource, so the default ID
        // is returned.
        if (name == null) {
            name = "";
        }
        int resId = context.getResources().getIdentifier(name, "drawable", appVersionName);
        if (resId == 0 || resId == -1) {
            resId = defaultId;
        }
        return resId;
    }

    public static int getStringId(Context context, String name, int defaultId) {
        String appVersionName = DlinkUtils.getAppPackageName(context);
        if (name == null) {
            name = "";
        }
        int resId = context.getResources().getIdentifier(name, "string", appVersionName);
        if (resId == 0 || resId == -1) {
            resId = defaultId;
        }
        return resId;
    }

}
