/*
 * Shows a grid of companion apps and, on a tap, launches, opens the intro page for, or announces
 * each one by its status code. The list is built once, at construction. In all-apps mode it comes
 * from every AppParameters entry. Otherwise it comes from the app names the parameter helper gives
 * for the current device's model and hardware version, matched by name against AppParameters.
 * Status 0 is installed, 1 is not installed and 2 is an unmatched name. The device captured at
 * build time is compared on destroy with the current one to decide whether router setting changes
 * are cleared.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gui.ThirdPartyActivity;
import com.drarano.mydlink.gui.component.MyAppsAdapter;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.DialogUtil;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.App;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.RouterSettings;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.parameterized.AppParameters;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;
import com.drarano.mydlinkbase.util.DlinkUtils;

import java.util.ArrayList;
import java.util.List;

public class MyAppsPage extends PageView {
	private GridView appGridView;
	private List<App> appList;
	private MyAppsAdapter mAdapter;
	private Context context;
	private boolean isAllApps;
	/**
	 * Device current when the page was built; onDestroy compares it with the device current at
	 * that time.
	 */
	private AdvancedDevice device;

	public boolean isAllApps() {
		return isAllApps;
	}

	/**
	 * Changing the flag after construction does not rebuild the grid, because fillData runs only
	 * from the constructors.
	 */
	public void setAllApps(boolean isAllApps) {
		this.isAllApps = isAllApps;
	}

	public MyAppsPage(Context context) {
		super(context);
		this.context = context;
		initView();
		fillData();
		initListener();
	}

	public MyAppsPage(Context context, boolean isAllApps) {
		super(context);
		this.context = context;
		// The flag must be set before fillData reads it. The other constructors leave it false, so
		// they show the per-device list.
		this.isAllApps = isAllApps;
		initView();
		fillData();
		initListener();
	}

	public MyAppsPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
		fillData();
		initListener();
	}

	public MyAppsPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
		fillData();
		initListener();
	}

	private void initView() {
		View v = LayoutInflater.from(getContext()).inflate(
				R.layout.activity_myapps, null);
		addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		appGridView = (GridView) v.findViewById(R.id.app_gridview);
		device = DeviceProvider.getInstance().getCurrentDevice();
	}

	private void fillData() {
		// A fresh list on each call. The early returns below skip setAdapter, so the grid stays
		// empty.
		appList = new ArrayList<App>();
		mAdapter = new MyAppsAdapter(context);
		if (isAllApps()) {
			List<AppParameters> appParas = AppParameters.getAppParaList();
			if (appParas == null) {
				return;
			}
			for (AppParameters para : appParas) {
				// Each parameter entry becomes status 0 if its package is installed, otherwise
				// status 1.
				if (DlinkUtils.isInsPackage(context, para.mAppComponent)) {
					// installed
					appList.add(new App(para, 0));
				} else {
					// not installed
					appList.add(new App(para, 1));
				}
			}
		} else {
			device = DeviceProvider.getInstance().getCurrentDevice();
			device.getDeviceModel();
			// The cast expects getGtabletApps to return a String array. A null result ends with an
			// empty grid.
			String[] appName = (String[]) ParameterizedSupportDeviceHelper.deviceParameters
					.getGtabletApps(device.getDeviceModel(), device.get_hw_ver());
			
			List<AppParameters> appParas = AppParameters.getAppParaList();
			if (appName == null || appParas == null) {
				return;
			}
			for (String name : appName) {
				// mydlink Lite is never shown in the per-device list.
				if (name.equals("mydlink Lite")) {
					continue;
				}
				// Every parameter entry with a matching name is added, so a name repeated in the
				// parameter list gives repeated tiles. A name with no match becomes a status-2 App
				// built from the name alone. For example, names [A, B] where only A has parameters
				// and is installed give [App(A,0), App(B,2)].
				boolean contained=false;
				for (AppParameters para : appParas) {
					if (name.equals(para.mAppName)) {
						if (DlinkUtils.isInsPackage(context, para.mAppComponent)) {
							appList.add(new App(para, 0));
						} else {
							appList.add(new App(para, 1));
						}
						contained=true;
					}
				}
				if (!contained) {
					// coming soon
					appList.add(new App(name, 2));
				}
			}
		}
		mAdapter.setMyAppsList(appList);
		appGridView.setAdapter(mAdapter);
	}

	private void initListener() {
		appGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long id) {
				// position indexes appList, the same list handed to the adapter, so tiles and
				// entries line up.
				App app = appList.get(position);
				switch (app.getAppStatus()) {
				case 0:
					// Installed: starts the package's launch intent with CLEAR_TOP and the app's
					// action. It passes empty-credential and login-URL extras built from the
					// current user's API site and access token. A package with no launch intent is
					// ignored.
					PackageManager packageManager = context.getPackageManager();
					Intent dcIntent = packageManager
							.getLaunchIntentForPackage(app.mAppComponent);
					if (dcIntent != null) {
						dcIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						dcIntent.setAction(app.mAction);
						String arg=ThirdPartyActivity.encodeCredentials("", "", "");
						String site=Users.getCurrentUser().getApiSite();
						String token=Users.getCurrentUser().getUserAccessToken();
						String arg2=ThirdPartyActivity.encodeLoginUrl(site,token,"lite","launch","");
						Bundle b = new Bundle();
						b.putString("arg", arg);
						b.putString("arg2", arg2);
						dcIntent.putExtras(b);
						context.startActivity(dcIntent);
					}
					break;
				case 1:
					try {
						// Not installed: opens the intro page URI in a viewer. Any failure, such
						// as no activity to handle the URI, is only logged.
						Uri uri = Uri.parse(app.getIntropage());
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						context.startActivity(intent);
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 2:
					// Unmatched names open the coming-soon page.
					startPage(new CommingSoonPage(getContext()));
					break;

				default:
					break;
				}
			}
		});
	}

	private void stop() {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		AdvancedDevice thisDevice = DeviceProvider.getInstance()
				.getCurrentDevice();
		// Only when the current device differs from the one captured at build time. With no bundle
		// the settings are cleared. With a bundle, Bundle.getBoolean returns false for a missing
		// key, so clearing needs stopTunnel set to true.
		if (device != thisDevice) {
			boolean isStopTunnel = true;
			if (this.mBundle != null) {
				isStopTunnel = this.mBundle.getBoolean("stopTunnel");
			}
			if (isStopTunnel) {
				RouterSettings.Instance().clearSettingsChanged();
				stop();
			}
		}
		// The shared popup window is dismissed whether or not the device changed.
		DialogUtil.getInstance().dismissWindow(getContext());
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			// Back on tablets asks the responder for the settings page; on phones it pops this
			// page.
			if (DeviceInfo.isTablet(getContext())) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("settingsPage", true);
				notifyResponder(bundle);
			} else {
				stopPage();
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
