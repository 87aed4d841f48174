/*
 * Builds the menu page for the current camera: optional playback and firmware-upgrade entries, a
 * settings entry, and a grid of companion apps. The app grid is filled from the device model's app
 * names, matched against the known app parameters. The install state of each app decides whether a
 * tap launches it, opens its intro page, or shows a coming-soon screen. A firmware upgrade runs on
 * a worker thread, which reports to a Handler that closes the progress dialog and shows the
 * result. A successful upgrade is recorded in a per-account database.
 */
package com.drarano.mydlink.gui.page;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.dialog.CustomTwoDialog;
import com.drarano.mydlink.gui.ComingSoon;
import com.drarano.mydlink.gui.component.MyAppsAdapter;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.Base64;
import com.drarano.mydlinkbase.db.MyDatabaseAdapter;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.App;
import com.drarano.mydlinkbase.entity.CameraSettings;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.openapi.UserOpenApiHelper;
import com.drarano.mydlinkbase.parameterized.AppParameters;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.GATrackerUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class CameraPage extends PageView {

	private GridView appGridView;
	private TextView cameraNameTxt;
	private MyAppsAdapter mAdapter;
	private AdvancedDevice device;
	private Context context;
	private List<App> appList;
	private String cameraName;
	private int connectType;
	private ProgressDialog connPd;
	private boolean isComeFromLocal;
	private LinearLayout mCameraFirmwareUpgradeLayout;
	private LinearLayout mSettingsLayout;
	private LinearLayout mPlaybackLayout;
	private LinearLayout mPlaceHolderOne;
	private LinearLayout mPlaceHolderTwo;
	private TextView mFeaturesCategory;
	private TextView mMyappsCategory;

	/**
	 * Result codes that FwUpgradeThread puts in Message.obj, with what set to 0; the handler
	 * switches on obj, not on what.
	 */
	private static final int FW_UPGRADE_DONE = 14;
	private static final int FW_UPGRADE_FAIL = 16;

	/**
	 * A no-argument Handler uses the Looper of the thread that creates this page, so dialogs and
	 * views are touched there. It expects connPd to have been created by
	 * showConnectingProgressDialog before the thread started.
	 */
	private Handler fwUpgradeHandeler = new Handler() {
		public void handleMessage(Message msg) {
			connPd.dismiss();
			switch ((Integer) msg.obj) {
			case FW_UPGRADE_DONE:
				// Marking the device as upgrading hides the firmware entry the next time initView
				// runs, through the is_fw_upgrading check.
				device.set_fw_upgrading(true);
				writeToFwUpgradeDB();
				showFwUpgradingDialog();
				break;
			case FW_UPGRADE_FAIL:
				device.set_first_tap(true);
				showFwUpgradeFailDialog();
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Every constructor passes only the context to the superclass and runs the same three steps in
	 * order. initListener needs the views found in initView, and fillData needs both the views and
	 * the device.
	 */
	public CameraPage(Context context) {
		super(context);
		this.context = context;
		initView(this.getContext());
		initListener();
		fillData();
	}

	public CameraPage(Context context, AttributeSet attrs) {
		super(context);
		this.context = context;
		initView(this.getContext());
		initListener();
		fillData();
	}

	public CameraPage(Context context, Bundle bundle) {
		super(context);
		this.context = context;
		initView(this.getContext());
		initListener();
		fillData();
	}

	public CameraPage(Context context, AttributeSet attrs, int defStyle) {
		super(context);
		this.context = context;
		initView(this.getContext());
		initListener();
		fillData();
	}

	private void initView(Context c) {

		View page = LayoutInflater.from(c).inflate(
				R.layout.camera_menu_view, null);
		this.addView(page, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		appGridView = (GridView) page.findViewById(R.id.app_type_gridview);
		cameraNameTxt = (TextView) page.findViewById(R.id.camera_menu_name);
		mCameraFirmwareUpgradeLayout = (LinearLayout) page.findViewById(R.id.camera_firmware_upgrade_id);
		mSettingsLayout = (LinearLayout) page.findViewById(R.id.camera_settings_id);
		mPlaybackLayout = (LinearLayout) page.findViewById(R.id.camera_playback_id);
		mPlaceHolderOne = (LinearLayout) page.findViewById(R.id.camera_placeholder_one_id);
		mPlaceHolderTwo = (LinearLayout) page.findViewById(R.id.camera_placeholder_two_id);
		mFeaturesCategory = (TextView) page.findViewById(R.id.camera_menu_category);
		mMyappsCategory = (TextView) page.findViewById(R.id.camera_apps_category);

		device = DeviceProvider.getInstance().getCurrentDevice();
		// With no current device the page asks to stop, and the device fields stay unset.
		if (device == null) {
			this.stopPage();
		} else {
			cameraName = device.getDeviceName();
			
			// count the visible menu entries to decide how many placeholders to show
			int viewNumber = 1;
			// Playback needs both the device's feature flag and its JSON feature flag.
			if(device.features.sdPlayback && device.jsonFeatures.sdPlayback) {
				mPlaybackLayout.setVisibility(View.VISIBLE);
				viewNumber++;
			} else {
				mPlaybackLayout.setVisibility(View.GONE);
			}
			// The upgrade entry appears only for a remote device whose firmware is not up to date
			// and not already upgrading.
			if(device.isLocalDevice() == false && device.is_fw_uptodate() == false && device.is_fw_upgrading() == false) {
				viewNumber++;
				mCameraFirmwareUpgradeLayout.setVisibility(View.VISIBLE);
			} else {
				mCameraFirmwareUpgradeLayout.setVisibility(View.GONE);
			}
			
			if (viewNumber == 1) {
				mPlaceHolderOne.setVisibility(View.VISIBLE);
				mPlaceHolderTwo.setVisibility(View.VISIBLE);
			} else if(viewNumber == 2) {
				mPlaceHolderOne.setVisibility(View.VISIBLE);
				mPlaceHolderTwo.setVisibility(View.GONE);
			} else {
				mPlaceHolderOne.setVisibility(View.GONE);
				mPlaceHolderTwo.setVisibility(View.GONE);
			}
		}
	}

	private void fillData() {
		mAdapter = new MyAppsAdapter(getContext());
		appList = new ArrayList<App>();
		// App names come per model and hardware version. If either this list or the parameter list
		// is null, only the apps header is hidden and the grid stays unfilled.
		String hardcodeAPPs[] = (String[]) ParameterizedSupportDeviceHelper.deviceParameters
				.getGphoneApps(device.getDeviceModel(), device.get_hw_ver());
		List<AppParameters> appParas = AppParameters.getAppParaList();
		if (hardcodeAPPs != null && appParas!= null) {
			// One fixed app name is skipped. Each matching parameter entry adds an app, so a name
			// that matches twice appears twice. Status 0 means installed, 1 means a known but
			// missing package, and 2 means no parameters at all.
			for (String appName : hardcodeAPPs) {
				if (appName.equals("mydlink Lite")) {
					continue;
				}
				boolean isJsonAppFoundFlag = false;
				for (AppParameters appPara : appParas) {
					if (appName.equals(appPara.mAppName)) {
						if (DlinkUtils.isInsPackage(getContext(),
								appPara.mAppComponent)) {
							appList.add(new App(appPara, 0));
						} else {
							appList.add(new App(appPara, 1));
						}
						isJsonAppFoundFlag = true;
					}
				}
				if (isJsonAppFoundFlag == false) {
					appList.add(new App(appName, 2));
				}
			}
			mAdapter.setMyAppsList(appList);
			appGridView.setAdapter(mAdapter);
			// Names longer than 16 characters are cut to 16 plus "...". A 20-character name shows
			// as 19 characters.
			if (device.getDeviceName().length() > 16)
				cameraNameTxt.setText(device.getDeviceName().substring(0, 16)
						.concat("..."));
			else
				cameraNameTxt.setText(device.getDeviceName());

			// An empty list hides both the header and the grid.
			if (appList == null || appList.size() == 0) {
				mMyappsCategory.setVisibility(View.GONE);
				appGridView.setVisibility(View.GONE);
			}

		} else {
			mMyappsCategory.setVisibility(View.GONE);
		}
	}

	public void initListener() {
		mCameraFirmwareUpgradeLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				showFwUpgradeDialog();
			}
		});
		
		mSettingsLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startPage(new CameraSettingsPage(getContext()));
			}
		});
		
		mPlaybackLayout.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startPage(new CameraPlaybackPage(getContext()));
			}
		});

		appGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				// Position indexes appList directly, which works because the adapter was given
				// this same list.
				final App app = appList.get(position);
				switch (app.getAppStatus()) {
				case 0: // installed
					PackageManager packageManager = getContext()
							.getPackageManager();
					Intent intent = packageManager
							.getLaunchIntentForPackage(app.mAppComponent);
					// getLaunchIntentForPackage returns null when the package has no launchable
					// activity, and then the tap does nothing.
					if (intent != null) {
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.setAction(app.mAction);
						setIntentBundle(intent);
						getContext().startActivity(intent);
					}
					break;

				case 1: // not installed
					// For an app that is not installed, the intro page address is opened with
					// ACTION_VIEW.
					Uri uri = Uri.parse(app.getIntropage());
					Intent downloadIntent = new Intent(Intent.ACTION_VIEW, uri);
					getContext().startActivity(downloadIntent);
					break;

				case 2: // coming soon
					Intent comingsoonIntent = new Intent();
					comingsoonIntent.setClass(getContext(),
							ComingSoon.class);
					getContext().startActivity(comingsoonIntent);
					break;
				}
			}

			private void setIntentBundle(Intent intent) {
				Bundle bundle = new Bundle();
				String account = null;
				String userPwd = null;
				try {
					// URL-encoding turns any ';' in the account or password into "%3B", so the ';'
					// separators in the joined string stay unambiguous.
					account = URLEncoder.encode(Users.getCurrentUser()
							.getAccount(), "UTF-8");
					userPwd = URLEncoder.encode(Users.getCurrentUser()
							.getPassword(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String mydlinkno = "" + device.getMydlinkno();
				// The extra "arg" holds Base64 of "account;password;deviceNumber".
				bundle.putString("arg", Base64.encode(account + ";" + userPwd
						+ ";" + mydlinkno));
				intent.putExtras(bundle);
			}
		});
	}

	private void showConnectingProgressDialog() {
		connPd = new ProgressDialog(getContext());
		connPd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		connPd.setMessage(getContext().getString(R.string.connecting) + "...");
		connPd.setCanceledOnTouchOutside(false);
		// Cancelling the spinner, for example with back, stops the whole page rather than only the
		// dialog.
		connPd.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				CameraPage.this.stopPage();
			}
		});
		connPd.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Returning true consumes the search key so it does not reach the dialog; every
				// other key falls through.
				if (KeyEvent.KEYCODE_SEARCH == keyCode) {
					return true;
				}
				return false;
			}
		});
		connPd.show();
	}

	private void showFwUpgradeDialog() {
		// For local devices no dialog is shown, which matches the upgrade entry being hidden for
		// them in initView.
		if (!device.isLocalDevice()) {
			final CustomTwoDialog dialog = new CustomTwoDialog(
					(Activity) getContext());
			dialog.setMessage(R.string.new_firmware_available,
					R.string.new_firmware_available_msg);
			dialog.setButtonText(R.string.cancel,
					R.string.new_firmware_upgrade);
			dialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			dialog.getRightButton()
					.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							dialog.dismiss();
							// The spinner is created before the thread starts, so connPd is set
							// when the handler dismisses it.
							showConnectingProgressDialog();
							new FwUpgradeThread().start();
						}
					});
			// Skips showing the dialog while the activity is finishing, since a dialog cannot
			// attach to a closing window.
			if (!((Activity) getContext()).isFinishing()) {
				dialog.show();
			}
		}
	}

	private void showFwUpgradingDialog() {
		final CustomOneDialog oneDialog = new CustomOneDialog(
				(Activity) getContext());
		oneDialog.setMessage(R.string.problem_find_device_title,
				R.string.upgrading);
		// Both the done button and cancel send the same bundle, which asks the responder to return
		// to the device list, and both set the cancel flag on the shared CameraSettings.
		oneDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				oneDialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putBoolean("deviceListPage", true);
				CameraSettings.Instance().setCancelFlag(true);
				notifyResponder(bundle);
			}
		});

		oneDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				oneDialog.dismiss();
				Bundle bundle = new Bundle();
				bundle.putBoolean("deviceListPage", true);
				CameraSettings.Instance().setCancelFlag(true);
				notifyResponder(bundle);
			}
		});

		if (!((Activity) getContext()).isFinishing()) {
			oneDialog.show();
		}
	}

	private void showFwUpgradeFailDialog() {
		final CustomOneDialog oneDialog = new CustomOneDialog(
				(Activity) getContext());
		oneDialog.setMessage(R.string.failed_to_upgrade_firmware,
				R.string.failed_to_upgrade_firmware_msg);
		oneDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				oneDialog.dismiss();
			}
		});
		if (!((Activity) getContext()).isFinishing()) {
			oneDialog.show();
		}
	}

	private class FwUpgradeThread extends Thread {
		/**
		 * Runs the upgrade request off the UI thread. Any exception, including a null current
		 * user, becomes FW_UPGRADE_FAIL, and the UI work is left to the handler.
		 */
		public void run() {
			try {
				Users currentUser = Users.getCurrentUser();
				String accout = currentUser.getAccount();
				String password = currentUser.getPassword();
				UserOpenApiHelper.upgradeDeviceFw(getContext(), device,
						accout, password);
				fwUpgradeHandeler.sendMessage(fwUpgradeHandeler
						.obtainMessage(0, FW_UPGRADE_DONE));
			} catch (Exception e) {
				e.printStackTrace();
				fwUpgradeHandeler.sendMessage(fwUpgradeHandeler
						.obtainMessage(0, FW_UPGRADE_FAIL));
			}

		}
	}

	private void writeToFwUpgradeDB() {
		String lastAccount = getContext().getSharedPreferences("dlink",
				Context.MODE_PRIVATE).getString("account", "");
		// The database name is the MD5 of the last stored account plus "fw_upgrade", so each
		// account keeps its own upgrade record.
		String dbName = lastAccount + "fw_upgrade";
		if (lastAccount != null) {
			MyDatabaseAdapter dbHelper = new MyDatabaseAdapter(getContext(),
					DlinkUtils.MD5(dbName));
			dbHelper.openDB(DlinkUtils.MD5(dbName));
			if (dbHelper != null) {
				// Stores whole seconds: milliseconds divided by 1000, then cast to int.
				int currentTime = (int) (System.currentTimeMillis() / 1000);
				dbHelper.insert(device.getMydlinkno(), currentTime);
				dbHelper.closeDB();
			}
		}
	}

	@Override
	public void onResume() {
		// Re-applies the 16-character truncation so a name changed on another page shows when this
		// page returns.
		if (device.getDeviceName().length() > 16)
			cameraNameTxt.setText(device.getDeviceName().substring(0, 16)
					.concat("..."));
		else
			cameraNameTxt.setText(device.getDeviceName());
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Stops the analytics tracker after the base class cleanup.
		super.onDestroy();
		GATrackerUtil.stop();
	}
}
