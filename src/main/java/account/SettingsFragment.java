/*
 * Shows the signed-in account and a mute checkbox, and runs sign-out. Tapping the logout row does
 * several things: it shows a progress dialog, blanks the saved email and token, and deletes two
 * notification channels on API 26 and up. It then calls canStart on the MpnUpdateTask and resets
 * the per-device dialog flags. The task's start is called from onDestroyView. When the task
 * reports back through SignOutListener, local preferences, certificates and account fields are
 * wiped and the sign-in page is shown. The mute choice lives in the CAMDATA preferences under
 * "ismute".
 */
package account;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tracking.Analytics;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;
import app.host.FragmentBase.ToolbarConfig;
import app.host.BottomBarFragment;
import app.host.HostActivity;
import app.liveview.DevTabFragment;
import app.liveview.DeviceUtils;
import app.liveview.LoginLandFragment;
import app.liveview.MpnUpdateTask;
import app.log.TunnelSettings;
import app.model.AppInfo;
import app.openapi.OpenApiHelper;
import app.openapi.UserAccount;
import app.push.PushTokenManager;
import app.session.SessionManager;
import com.drarano.mydlink.lite20.LiteUtils;
import com.drarano.mydlink.lite20.R;

import java.io.File;
import java.util.ArrayList;

public class SettingsFragment extends BottomBarFragment implements
		View.OnClickListener, DialogFactory.TimeoutCallback {
	SharedPreferences prefs;
	CheckBox muteCheckBox;
	UserAccount user;
	TextView accountText;
	RelativeLayout logoutButton;
	DialogView progressDialog;
	OpenApiHelper openApiCtrl;
	MpnUpdateTask.Callback cleanupListener;
	private final String title ="Settings";
	
	String apiKey;
	MpnUpdateTask accountCleaner;
	boolean mute=false;
	private CustomDialog dialog;
	boolean loginPending = false;
	
	/**
	 * Writes false for this device in the FwDlg preferences. The key is the id with colons removed
	 * and lowercased, so "AA:BB:CC" becomes "aabbcc". A null id writes nothing.
	 */
	private void clearFwDlgFlag(String dev){
		if (dev != null) {
			dev = dev.replace(":", "").toLowerCase();
    		SharedPreferences sharePrefs = getActivity()
    				.getSharedPreferences("FwDlg", Context.MODE_PRIVATE);
    		sharePrefs.edit().putBoolean(dev, false).commit();// clear check flag
    	}		
	}
	
	/**
	 * Same key normalisation as clearFwDlgFlag, but against the Gen2Dlg preferences, so both flags
	 * for a device share one key form.
	 */
	private void clearGen2DlgFlag(String dev){
		if (dev != null) {
			dev = dev.replace(":", "").toLowerCase();
    		SharedPreferences sharePrefs = getActivity()
    				.getSharedPreferences("Gen2Dlg", Context.MODE_PRIVATE);
    		sharePrefs.edit().putBoolean(dev, false).commit();// clear check flag
    	}		
	}	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		accountText = (TextView) view.findViewById(R.id.txt_account_email);
		logoutButton = (RelativeLayout) view.findViewById(R.id.btn_logout);
		logoutButton.setOnClickListener(this);
		muteCheckBox = (CheckBox) view.findViewById(R.id.cb_mute);
		muteCheckBox.setOnClickListener(this);
		// Must run after muteCheckBox is looked up, since it sets the box's checked state from
		// preferences.
		loadMuteState();
		user = DeviceUtils.getUserData(getActivity(), getDataManager());
		if (user != null && user.getEmail() != null) {
			// A stored email without "@" is not shown. The email saved separately by the data
			// manager is displayed instead.
			if (!user.getEmail().contains("@"))
				accountText.setText(getDataManager().loadUserEmail(getActivity()));
			else
				accountText.setText(user.getEmail());
		}
		else
			logoutButton.setEnabled(false);
		
		// The token alone decides whether logout is enabled, and this overrides the disable above.
		// For example, a user with a null email but a token still gets an enabled button.
		if (user == null || user.getToken() == null || user.getToken().isEmpty()) {
			logoutButton.setEnabled(false);
		}
		else {
			logoutButton.setEnabled(true);
		}
		
		// The progress dialog times out after 120 × 1000 = 120 000 ms, and then onTimeout below
		// shows the error dialog.
		progressDialog = ((HostActivity)getActivity()).createProgressDialog(
				"", 120 * 1000, SettingsFragment.this);
		openApiCtrl = (OpenApiHelper)getData("id_openapi_ctrl");
		apiKey = PushTokenManager.getInstance().getToken();
		cleanupListener = new SignOutListener();
		// The cleanup task is built here with the current push token and API helper, and only
		// started in onDestroyView.
		accountCleaner = new MpnUpdateTask(getActivity(), apiKey, openApiCtrl, cleanupListener);
		
		// Error dialog shown when the progress dialog times out. Both button labels are OK, and
		// button_1 just cancels it.
		dialog = ((HostActivity)getActivity()).createConfirmDialog(getString(R.string.UNKNOW_ERROR_MSG),
				getString(R.string.COMMON_MSG_OK),
				getString(R.string.COMMON_MSG_OK),  new CustomDialog.DialogActionListener() {
				
				@Override
				public void onViewClick(View v) {
					if (v.getId() == R.id.button_1)
						dialog.cancel();				
				}
				
				@Override
				public void onItemClick2(AdapterView<?> parent, View view, int position,
						long id) {
				}
				
				@Override
				public void onCheckedChange(CompoundButton button, boolean s) {
				}
			}, false);
		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Starts the cleanup task on every view teardown. A logout tap calls canStart on it
		// beforehand.
		accountCleaner.start();
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == logoutButton.getId()) {
			// Logout goes ahead only when the account has a non-empty email.
			if (user.getEmail() == null
					|| user.getEmail().isEmpty()) return;
			
			SharedPreferences sharedPref = getActivity().getSharedPreferences("mydlink_fcm",
					Context.MODE_PRIVATE);
			if (sharedPref != null) {
				sharedPref.edit().putBoolean("notification_show", false).commit();
			}
			
			// The dialog stays up until SignOutListener dismisses it, onPause dismisses it, or its
			// timeout fires.
			showProgress();
			getDataManager().saveUserEmail(getActivity(), "");
			getDataManager().saveToken(getActivity(), "");
			// Notification channels exist only from API 26, so their deletion is guarded by the
			// SDK level.
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager mNotifiManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
				mNotifiManager.deleteNotificationChannel(getString(R.string.default_notification_channel_id));
				mNotifiManager.deleteNotificationChannel(getString(R.string.default_startup_channel_stable_id));
			}
			accountCleaner.canStart();
			// when sign out, clear FW check flag.
			@SuppressWarnings("unchecked")
			ArrayList<AppInfo> list = (ArrayList<AppInfo>)getData("id_getDeviceList");
			// Each device in the cached list has both its Gen2 and firmware dialog flags reset to
			// false.
			if (list != null && list.size() >=1) {
				for (AppInfo info : list) {
					clearGen2DlgFlag(info.getSessionId());
					clearFwDlgFlag(info.getSessionId());
				}
			}			
		}
		else if (v.getId() == muteCheckBox.getId()){
			// Stores the checkbox state as it is after the click, in the same preferences
			// loadMuteState read.
			prefs.edit().putBoolean("ismute", muteCheckBox.isChecked()).commit();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		dismissProgress();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Set by signOut when removing the page threw. The removal is retried once here after the
		// fragment resumes.
		if (loginPending) {
			loginPending = false;
			removeFragment(new DevTabFragment());
		}
	}
	
	void dismissProgress() {
		if (progressDialog != null && progressDialog.isDisplayed()) {
			progressDialog.dismiss();
		}
	}
	
	void deleteRecursive(File fileOrDirectory){
		// Deletes children depth-first, so each directory is empty when its own delete runs.
		// Errors are printed and do not reach the caller.
		try {
			if (fileOrDirectory.isDirectory())
				for (File child : fileOrDirectory.listFiles())
					deleteRecursive(child);
	
			fileOrDirectory.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets three notification flags in preferences and SessionManager, and drops the cached
	 * device list, device info and announcements. It keeps only the email in the saved user data,
	 * empties the IsHttps, TunnelWorker and cert_time preferences, and deletes the certificate
	 * directory. An exception skips the remaining steps and is only printed.
	 */
	void clearLocalData() {
		try {
			
			// clear pref and data
			SharedPreferences sharedPref = getActivity().getSharedPreferences("mydlink_fcm",
					Context.MODE_PRIVATE);
			sharedPref.edit().putBoolean("openState", false).commit();
			sharedPref.edit().putBoolean("openSound", false).commit();
			sharedPref.edit().putBoolean("id_mpnChanged", false).commit();

			SessionManager.setOpenState(false);
			SessionManager.setOpenSound(false);
			setData("id_getDeviceList", null);
			setData("id_getDeviceInfo", null);
			setData("id_announcement", null);
	
			// clear profile data
			UserAccount mailtemp = new UserAccount();
			mailtemp.setEmail(user.getEmail());
			DeviceUtils.saveUserData(getActivity(),	getDataManager(), mailtemp);
			
			// clear url
			SharedPreferences.Editor mEditor = getActivity().getSharedPreferences("IsHttps",
					Context.MODE_PRIVATE).edit();
			mEditor.clear();
			mEditor.commit();
	
			
			
			SharedPreferences.Editor mEditor2 = getActivity().getSharedPreferences("TunnelWorker",
					Context.MODE_PRIVATE).edit();
			mEditor2.clear();
			mEditor2.commit();
			
			SharedPreferences.Editor mEditor3 = getActivity().getSharedPreferences("cert_time",
					Context.MODE_PRIVATE).edit();
			mEditor3.clear();
			mEditor3.commit();
			// delete stored certificates
			String certDir = LiteUtils.getCertDirectory(getActivity());
			File tempF = new File(certDir);
			if (tempF.exists())
				deleteRecursive(tempF);
				
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void showProgress() {
		if (progressDialog != null && !progressDialog.isDisplayed()) {
			progressDialog.display();
		}
	}

	@Override
	public void onTimeout() {
		try {
			if (dialog != null && ! dialog.isShowing())
				dialog.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sign out action.
	 */
	void signOut() {
		// Clears the token, email, password and session key held by the shared API helper, then
		// removes stored user data, sets the urgent announcement flag, and clears promotions and
		// session credentials before navigating.
		OpenApiHelper openApiCtrl = (OpenApiHelper)getData("id_openapi_ctrl");
		if (openApiCtrl.getAccount().getToken() != null) {
			openApiCtrl.getAccount().setToken("");
		}
		if(openApiCtrl.getAccount() != null) {
			openApiCtrl.getAccount().setEmail("");
			openApiCtrl.getAccount().setPassword("");
			openApiCtrl.getAccount().setSessionKey(null);
		}
		getDataManager().removeData(getActivity(), "id_user_data");
		getActivity().getSharedPreferences("id_announcement", Context.MODE_PRIVATE).edit()
				.putBoolean("urgent", true).commit();
		LiteUtils.clearPromotions(getActivity());
		SessionManager.setUserName(null);
		SessionManager.setUserPassword(null);
		Analytics.getInstance(getActivity()).trackEvent("Remote_Mode_Menu_Settings", "Signout", "Signout", 1L);
		// The sign-in page replaces this one last, since the steps above need its activity.
		if (LiteUtils.isLandscape(getActivity())) {
			openFragmentAnimated(new LoginLandFragment(), "FgmtLoginLand",
					R.anim.view_zoom_in, R.anim.view_zoom_out, R.anim.view_push_right_in, R.anim.view_push_left_out);
		} else {
			// If removing the page throws, loginPending makes onResume retry the removal.
			try {
				this.removeFragment(new DevTabFragment());
			} catch (Exception e) {
				loginPending = true;
				TunnelSettings.logStageB("Settings", "toLoginPage",
						"replacePage exception:" + e.getMessage());
			}
		}
	}
	
	/**
	 * Runs the same cleanup and sign-out for success, failure and error, and failure or error also
	 * unregisters the push token first. Any other status is ignored and leaves the progress dialog
	 * showing.
	 */
	class SignOutListener implements MpnUpdateTask.Callback {
		@Override
		public void onResult(int status) {
			if (status == MpnUpdateTask.STATE_SUCCESS) {
				clearLocalData();
				signOut();
				dismissProgress();
			}
			else if (status == MpnUpdateTask.STATE_FAILURE || status == MpnUpdateTask.STATE_ERROR) {
				PushTokenManager.getInstance().unregister(getActivity(), null);
				clearLocalData();
				signOut();
				dismissProgress();
			}
		}
	}
	
	/**
	 * Reads the mute flag from CAMDATA, defaulting to false, and keeps prefs for the write in
	 * onClick.
	 */
	private void loadMuteState() {
		prefs = getActivity()
				.getSharedPreferences("CAMDATA", Context.MODE_PRIVATE);
		mute = prefs.getBoolean("ismute", false);
		muteCheckBox.setChecked(mute);
	}

	@Override
	protected boolean isTopBarVisible() {
		return false;
	}

	@Override
	protected ToolbarConfig createBarConfig() {
		ToolbarConfig config = new ToolbarConfig();
		config.titleColor = getResources().getColor(R.color.color_main);
		config.backgroundColor = getResources().getColor(R.color.white);
		config.title = getResources().getString(R.string.Setting_title);
		return config;
	}

	@Override
	protected void onLeftButtonClick() {//nothing
		
	}

	@Override
	protected void onRightButtonClick() {//nothing
		
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_settings;
	}

	@Override
	protected BottomBarConfig createBottomBarConfig() {
		return null;
	}

	@Override
	protected void onLeftButtonClick2() {//nothing
		
	}

	@Override
	protected void onRightButtonClick2() {//nothing
		
	}

	@Override
	protected void onOkClick() {//nothing
		
	}
}
