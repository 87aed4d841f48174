/*
 * Launches a companion app for a device. The app's parameters are looked up from a uid, and if its
 * package is installed the app is started with an intent carrying encoded credentials, the device
 * number and an encoded login URL. Otherwise the app's intro URI is opened for viewing.
 */
package com.drarano.mydlink.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.drarano.mydlink.gui.ThirdPartyActivity;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.parameterized.AppParameters;
import com.drarano.mydlinkbase.util.DlinkUtils;

public class JumpTo3rdPartyUtil
{
	/**
	 * Returns false only when no parameters match appUid; it returns true after a failed launch
	 * and after opening the intro page as well.
	 */
	public static boolean jumpTo3rdPartyByDevice(Context context, AdvancedDevice advancedDevice, String appUid){
		boolean isInstalled = false;
		boolean startOk = true;

		AppParameters appParameters = AppParameters.getAppParametersByString(appUid);
		if(appParameters == null){
			startOk = false;
			return startOk;
		}
		
		// Checks for the installed package by the parameters' mAppComponent, the same name later
		// set on the launch intent.
		isInstalled = DlinkUtils.isInsPackage(context,
				appParameters.mAppComponent);

		if (isInstalled) {
			String account = Users.getCurrentUser().getAccount();
			String password = Users.getCurrentUser().getPassword();
			String mydlink_no = String.valueOf(advancedDevice.getMydlinkno());
			// Null or empty values become empty strings, so the encoders receive no null
			// arguments.
			account = TextUtils.isEmpty(account) ? "" : account;
			password = TextUtils.isEmpty(password) ? "" : password;
			mydlink_no = TextUtils.isEmpty(mydlink_no) ? "" : mydlink_no;
			
			String arg1 = ThirdPartyActivity.encodeCredentials(account,
					password, mydlink_no);
			
			String site = Users.getCurrentUser().getApiSite();
			site =  TextUtils.isEmpty(site) ? "" : site;
			String userToken = Users.getCurrentUser().getUserAccessToken();
			userToken =  TextUtils.isEmpty(userToken) ? "" : userToken;
			// The login URL is built from the user's API site and access token, plus fixed "lite"
			// and "launch" arguments.
			String arg2 = ThirdPartyActivity.encodeLoginUrl(site,
					userToken, "lite", "launch", "");
			
			Intent toIntent = ThirdPartyActivity
							.buildLaunchIntent(appParameters.mAction,arg1,arg2);
			// Restricting the intent to the app's package keeps any other app from handling it.
			toIntent.setPackage(appParameters.mAppComponent);
			try {
				context.startActivity(toIntent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Uri uri = Uri.parse(appParameters.getIntro());
			Intent in = new Intent(Intent.ACTION_VIEW, uri);
			// This launch is outside any try, so an exception from it reaches the caller.
			context.startActivity(in);
		}
		return startOk;
	}
}
