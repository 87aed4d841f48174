/*
 * Shows the app's version on an About page and, after repeated taps on the logo, switches on debug
 * info and logging. The version text comes from the package manager. The build number is read from
 * a bundled asset file and only appears once the tap threshold is passed. The back key either
 * notifies the responder with a settings flag on tablets or closes the page on phones.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.app.MydlinkApp;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/********************************************************************
 * About Page
 **/
public class AboutPage extends PageView {

	private TextView mAppVersionTxt;
	private ImageView mLogo;
	String pName = "com.drarano.mydlink";
	private Context context;
	/**
	 * Counts logo taps for the life of this page instance and is never reset.
	 */
	private int mHitCount = 0;

	public AboutPage(Context context) {
		super(context);
		this.context = context;
		initView();
	}

	public AboutPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
	}

	public AboutPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
	}

	private void initView() {
		View page = LayoutInflater.from(getContext()).inflate(
				R.layout.page_about, null);
		this.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		mAppVersionTxt = (TextView) page.findViewById(R.id.mydlink_version);
		TextView view = (TextView) page.findViewById(R.id.addressed);
		mLogo = (ImageView) page.findViewById(R.id.devicelist_right_logo);
		mLogo.setOnClickListener(mLogoClickListener);
		
		PackageInfo pinfo;
		try {
			// A missing package only prints the stack trace, so the version text keeps its layout
			// default.
			pinfo = getContext().getPackageManager().getPackageInfo(pName,
					PackageManager.GET_CONFIGURATIONS);
			String versionName = pinfo.versionName;
			mAppVersionTxt.setText(" mydlinkLite v" + versionName);

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private View.OnClickListener mLogoClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			mHitCount++;
			// The check is strictly greater than 7, so the eighth tap is the first to act. Each
			// tap after that repeats the same work: rebuild the version text with the build
			// number, enable debug info and open the logger.
			if (mHitCount > 7) {
				PackageInfo pinfo;
				try {
					pinfo = context.getPackageManager().getPackageInfo(pName,
							PackageManager.GET_CONFIGURATIONS);
					String versionName = pinfo.versionName;
					mAppVersionTxt.setText(" mydlinkLite v" + versionName + " " + getBuildNumber());

					((MydlinkApp)MydlinkApp.getAppContext()).setDebugInfoEnabled(true);
					// open log file
					Loger.openLoger();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * Pushes a new AboutLinkPage built from this page's context onto the page stack.
	 */
	private void showAboutLinkPage() {
		startPage(new AboutLinkPage(getContext()));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		// On tablets the page stays put and the responder receives a bundle with "settingsPage"
		// set to true; on other devices the page stops itself.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (DeviceInfo.isTablet(getContext())) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("settingsPage", true);
				notifyResponder(bundle);
			} else {
				stopPage();
			}

		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
	
	private String[] getBuildInfo(String versionName) {
		String[] result = new String[2];
		// The first group is greedy, so it takes everything up to the last run of whitespace, and
		// neither part may hold '_'. For example "1.2 beta" gives "1.2" and "beta", and "a b c"
		// gives "a b" and "c".
		Pattern pattern = Pattern.compile("^([^_]*)\\s+([^_]*)$");  
        Matcher matcher = pattern.matcher(versionName);
        // With no match both slots stay null; this pattern always has two groups, so the count
        // check always passes when find() succeeds.
        if (matcher.find() && (matcher.groupCount() == 2)) {
        	result[0] = matcher.group(1);
        	result[1] = matcher.group(2);
        }
        return result;
	}
	
	private String getBuildNumber() {
		String buildNumber = "";
		try {
			// The asset text is trimmed and split on '='. For example "build=123" gives "123", and
			// "a=b=c" gives "b".
			String buildConfigVersion = DlinkUtils.getStringFromAsset("buildConfig.cfg", context).trim();
			String[] buildArray = buildConfigVersion.split("=");
			// Text with no '=' splits into one piece, so the result stays "". A read failure also
			// returns "".
			if (buildArray != null && buildArray.length > 1) {
				buildNumber = buildArray[1];
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}		
		
		return buildNumber;
	}
}
