/*
 * Settings screen that shows the signed-in account, a per-account mute switch and a sign-out row.
 * Each constructor inflates the views, attaches listeners and then restores the mute state, so
 * later state changes pass through the checkbox listener. Mute is stored under "mute_" plus the
 * current account in the "dlink" preferences and mirrored into AppInfo. Signing out clears the
 * current user and the stored credentials. It then leaves either by finishing the tablet activity
 * or by asking the responder for the login page.
 */
package com.drarano.mydlink.gui.page;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gcm.GCMHelper;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.component.PageView;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.util.AppInfo;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

public class SettingsPage extends PageView {
	public final static int SignOutCode = 100;
	private CheckBox muteCheck;
	private RelativeLayout mute;
	private RelativeLayout mSignOutLayout;
	private TextView general_info_title;

	private Context context;

	public SettingsPage(Context context) {
		super(context);
		this.context = context;
		initView();
		initListener();
		this.restorePrefs();
	}

	public SettingsPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initView();
		initListener();
		restorePrefs();
	}

	public SettingsPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initView();
		initListener();
		this.restorePrefs();
	}


	private void initView() {
		final View page = LayoutInflater.from(getContext()).inflate(R.layout.activity_settings, null);
		addView(page,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

		general_info_title = (TextView)findViewById(R.id.general_info_title);
		mSignOutLayout = (RelativeLayout) page.findViewById(R.id.setting_account_info);
		mute = (RelativeLayout) findViewById(R.id.mute);
		muteCheck = (CheckBox) findViewById(R.id.muteCheck);

		SharedPreferences pre = context.getSharedPreferences("dlink", Context.MODE_PRIVATE);

		String account = pre.getString("account", "");
		String password = pre.getString("password", "");
		String psw = DlinkUtils.showString(password);

		TextView tvAccountEmail = (TextView) findViewById(R.id.accountemail);
		tvAccountEmail.setText(Users.getCurrentUser().getAccount());
		// Hidden when either the stored account or the stored password, after
		// DlinkUtils.showString, is empty; the email line is filled from the current user either
		// way.
		if (TextUtils.isEmpty(account) || TextUtils.isEmpty(psw)) {
			general_info_title.setVisibility(GONE);
			mSignOutLayout.setVisibility(GONE);
		}
	}

	private void initListener() {
		this.mSignOutLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				signOut();
			}
		});

		mute.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				muteCheck.setChecked(!muteCheck.isChecked());
			}
		});

		// initState sets the checkbox before the listener below is attached, so that first
		// setChecked writes nothing back to preferences or AppInfo.
		this.initState();
		muteCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
												 boolean isChecked) {
						// Runs on every change, whether from a tap on the checkbox or on the mute
						// row. It updates AppInfo and commits the flag synchronously for the
						// current account only, so each account keeps its own mute setting.
						SharedPreferences pre = context.getSharedPreferences(
								"dlink", Context.MODE_PRIVATE);
						SharedPreferences.Editor edit = pre.edit();
						AppInfo.setMute(isChecked);
						if (!isChecked) {
							edit.putBoolean("mute_"
									+ Users.getCurrentUser().getAccount(), false)
									.commit();
						} else {
							edit.putBoolean("mute_"
									+ Users.getCurrentUser().getAccount(), true)
									.commit();
						}
					}
				});
	}

	/**
	 * Runs after the listener is attached and reads through SharedPreferencesUtil rather than the
	 * "dlink" file directly. setChecked fires the listener only when the value differs from what
	 * initState set, and the listener then writes it back under the same key.
	 */
	private void restorePrefs() {
		SharedPreferences pre = SharedPreferencesUtil.getInstance(context,
				Context.MODE_PRIVATE);
		Boolean mute = pre.getBoolean("mute_"
				+ Users.getCurrentUser().getAccount(), false);
		this.muteCheck.setChecked(mute);
	}

	/**
	 * 退出
	 */
	protected void signOut() {
		// Push notifications are closed with the current account and password before those fields
		// are cleared below, since both are passed to that call; the device list is copied first.
		Users user = Users.getCurrentUser();
		if(GCMHelper.isSupportGCM ){
			List<AdvancedDevice> list = new ArrayList<AdvancedDevice>();
			list.addAll(DeviceProvider.getInstance().getDeviceList());
			GCMHelper.closePushNotification(
					null,
					list,
					getContext(),
					user.getAccount(), user.getPassword());
		}
		user.setPid(0L);
		user.setAccount(null);
		user.setPassword(null);
		user.setRedirectAddr(null);
		user.setOnErrorListener(null);
		SharedPreferences sp = context.getSharedPreferences("dlink",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = sp.edit();
		// The stored account is reset to empty, the password to an encoded empty string, and
		// isRemembered to false. commit writes them synchronously before logOut runs.
		edit.putString("password", DlinkUtils.encString(""));
		edit.putString("account", "");
		edit.putBoolean("isRemembered", false);
		edit.commit();

		user.logOut();

		// A tablet finishes the MainActivityForPad host outright, while a phone sends a bundle
		// with "loginPage" set to true to the responder.
		if (DeviceInfo.isTablet(getContext())) {
			((MainActivityForPad) getContext()).finish();
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("loginPage", true);
			notifyResponder(bundle);
		}
	}
	
	/**
	 * 初始化状态
	 */
	private void initState() {
		SharedPreferences pre = context.getSharedPreferences("dlink", Context.MODE_PRIVATE);
		boolean mute = pre.getBoolean("mute_"+Users.getCurrentUser().getAccount(), false);
		muteCheck.setChecked(mute);
	}
	
	
	
	/**
	 * Back is always consumed: on a tablet the responder gets "settingsPage" true, and on a phone
	 * the page stops itself.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			if (DeviceInfo.isTablet(getContext())) {
				Bundle bundle = new Bundle();
				bundle.putBoolean("settingsPage", true);
				notifyResponder(bundle);
			} else {
				stopPage();
			}
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
}
