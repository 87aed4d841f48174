/*
 * Builds ready-to-show alert dialogs for connection, password, network, setup, push and rating
 * situations. Each one is a CustomOneDialog with a single dismiss button or a CustomTwoDialog with
 * a left and a right button. Every factory sets the title and message from string resources, wires
 * the button listeners and returns the dialog without showing it, so the caller must call show().
 * Most buttons only dismiss. A few also act: they clear a remembered device password, sign the
 * account out through accountSignOut, open the system airplane-mode or Wi-Fi settings, or open the
 * store page. Sign-out state and the rating flag are kept in the "dlink" shared preferences file.
 */
package com.drarano.mydlink.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;

import com.drarano.mydlink.R;
import com.drarano.mydlink.gcm.GCMHelper;
import com.drarano.mydlink.gui.MainActivityForPad;
import com.drarano.mydlink.gui.MainActivityForPhone;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlink.util.RememberPsdUtil;
import com.drarano.mydlinkbase.controller.DCPController;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.util.DlinkUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 提示信息的对话框工具
 */
public class CommonDialogUtils {

	/**
	 * 连接DCP版本相机时失败
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createFailToConnectDevice(final Context mContext) {
		final CustomOneDialog failConnectDeviceDialog = new CustomOneDialog(mContext);
		failConnectDeviceDialog.setMessage(R.string.warning, R.string.fail_to_connect_camera);
		// The listener refers to the final local variable, so a click dismisses this same dialog;
		// the done button has no other effect.
		failConnectDeviceDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				failConnectDeviceDialog.dismiss();
			}
		});

		return failConnectDeviceDialog;
	}

	/**
	 * 连接mydlink版本相机时失败
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createFailToConnectMydlink(final Context mContext) {
		// Same single-button pattern as the DCP failure dialog; only the message resource differs.
		final CustomOneDialog failConnectMydlinkDialog = new CustomOneDialog(mContext);
		failConnectMydlinkDialog.setMessage(R.string.warning, R.string.fail_to_connect_mydlink);
		failConnectMydlinkDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				failConnectMydlinkDialog.dismiss();
			}
		});

		return failConnectMydlinkDialog;
	}
	
	/**
	 * 连接Wireless相机时失败
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createFailToConnectWireless(final Context mContext) {
		final CustomOneDialog failConnectWirelessDialog = new CustomOneDialog(mContext);
		// Takes its title from a dedicated resource instead of the shared warning title that most
		// factories here use.
		failConnectWirelessDialog.setMessage(R.string.connect_device_failed_title, R.string.connect_device_failed_content);
		failConnectWirelessDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				failConnectWirelessDialog.dismiss();
			}
		});

		return failConnectWirelessDialog;
	}

	/**
	 * 设置密码失败时
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createFailToSetPassword(final Context mContext) {
		final CustomOneDialog failSetPasswordDialog = new CustomOneDialog(mContext);
		failSetPasswordDialog.setMessage(R.string.warning, R.string.fail_to_set_password);
		// The done button only dismisses; nothing is retried or rolled back here.
		failSetPasswordDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				failSetPasswordDialog.dismiss();
			}
		});

		return failSetPasswordDialog;
	}

	/**
	 * 连接路由器参数错误时
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createWifiErrorParamsDialog(final Context mContext) {
		final CustomOneDialog wifiErrorParamsDialog = new CustomOneDialog(mContext);
		wifiErrorParamsDialog.setMessage(R.string.warning, R.string.connect_wifi_error_params);
		wifiErrorParamsDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				wifiErrorParamsDialog.dismiss();
			}
		});

		return wifiErrorParamsDialog;
	}

	/**
	 * 摄像头CGI执行错误
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createCGIErrorDialog(final Context mContext) {
		final CustomOneDialog cgiErrorDialog = new CustomOneDialog(mContext);
		cgiErrorDialog.setMessage(R.string.warning, R.string.connect_device_to_wifi_cgi_error);
		cgiErrorDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				cgiErrorDialog.dismiss();
			}
		});

		return cgiErrorDialog;
	}

	/**
	 * 当摄像头不能连通自家路由器时
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createFailConnectRouterDialog(final Context mContext) {
		final CustomOneDialog failConnectRouterDialog = new CustomOneDialog(mContext);
		failConnectRouterDialog.setMessage(R.string.warning, R.string.babycam_fail_connect_router);
		failConnectRouterDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				failConnectRouterDialog.dismiss();
			}
		});

		return failConnectRouterDialog;
	}

	/**
	 * 不能执行返回时
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createCanNotBackDialog(final Context mContext) {
		final CustomOneDialog canNotBackDialog = new CustomOneDialog(mContext);
		canNotBackDialog.setMessage(R.string.warning, R.string.can_not_back_dialog_info);
		canNotBackDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				canNotBackDialog.dismiss();
			}
		});

		return canNotBackDialog;
	}

	/**
	 * 设备密码错误时
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createPasswordInvalidDialog(final Context mContext) {
		final CustomOneDialog passwordInvalidDialog = new CustomOneDialog(mContext);
		// This is the only single-button factory whose button also changes stored data, besides
		// the password-changed dialog.
		passwordInvalidDialog.setMessage(R.string.local_device_password_failed_title, R.string.local_device_password_failed_content);
		passwordInvalidDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				passwordInvalidDialog.dismiss();
				// The camera is looked up from the DCP controller at click time, not when the
				// dialog is built, so the password cleared belongs to whichever device is current
				// when the user taps.
				DCPDevice mDcpDevice = DCPController.getInstance().getCurrentDCPDevice();
				String password = RememberPsdUtil.getDevicePassword(mContext, mDcpDevice);
				// The remembered password is cleared only when one is stored, so the rejected
				// password is not reused from storage.
				if (!TextUtils.isEmpty(password)) {
					RememberPsdUtil.cleanDevicePassword(mContext, mDcpDevice);
				}
			}
		});

		return passwordInvalidDialog;
	}

	/**
	 * 当没有连通本地相机的WiFi时
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createNoInternetForLocalDialog(final Context mContext) {
		final CustomOneDialog noWifiDialog = new CustomOneDialog(mContext);
		noWifiDialog.setMessage(R.string.wifi_disconnect_title, R.string.wifi_disconnect_content);
		noWifiDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noWifiDialog.dismiss();
			}
		});

		return noWifiDialog;
	}

	/**
	 * 当相机正在升级固件时
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createFwUpgradingDialog(final Context mContext) {
		final CustomOneDialog fwUpgradeDialog = new CustomOneDialog(mContext);
        // Pairs a find-device problem title with the upgrading message; the button only dismisses.
        fwUpgradeDialog.setMessage(R.string.problem_find_device_title, R.string.upgrading);
        fwUpgradeDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fwUpgradeDialog.dismiss();
            }
        });
        return fwUpgradeDialog;
	}

	/**
	 * 当没有连通互联网时
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createNoInternetForRemoteDialog(final Context mContext) {
		final CustomOneDialog noInternetDialog = new CustomOneDialog(mContext);
		noInternetDialog.setMessage(R.string.wifi_disconnect_title, R.string.no_internet_errmsg);
		noInternetDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				noInternetDialog.dismiss();
			}
		});
		return noInternetDialog;
	}
	
	/**
	 * Single-button notice asking the user to check the connection during setup; it only
	 * dismisses.
	 */
	public static CustomOneDialog createSetupCheckDialog(final Context mContext) {
		final CustomOneDialog setupCheckDialog = new CustomOneDialog(mContext);
		setupCheckDialog.setMessage(R.string.setup_check_connection_title, R.string.setup_check_connection_content);
		setupCheckDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setupCheckDialog.dismiss();
			}
		});
		return setupCheckDialog;
	}

	/**
	 * 保存Push服务信息失败
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createSavePushServiceFail(final Context mContext) {
		final CustomOneDialog dialog = new CustomOneDialog(mContext);
		dialog.setMessage(R.string.alert, R.string.push_notification_error_msg);
		dialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		return dialog;
	}

	/**
	 * 显示没有查找到支持Baby Cam的相机时的对话框
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createNotFindBabyCamDialog(final Context mContext) {
		final CustomOneDialog notFindBabyCamDialog = new CustomOneDialog(mContext);
		notFindBabyCamDialog.setMessage(R.string.not_find_babycam_title, R.string.not_find_babycam_msg);

		notFindBabyCamDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				notFindBabyCamDialog.dismiss();
			}
		});
		return notFindBabyCamDialog;
	}

	/**
	 * 账号被修改密码
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomOneDialog createPasswordChangedDialog(final Context mContext) {
		final CustomOneDialog passwordChangedDialog = new CustomOneDialog(mContext);
		passwordChangedDialog.setMessage(R.string.alert, R.string.account_password_risk);
		passwordChangedDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				passwordChangedDialog.dismiss();
				// The dialog is dismissed before signing out, because the sign-out path finishes
				// the hosting activity on tablets.
				accountSignOut(mContext);
			}
		});

		// Signing out on cancel as well as on the done button means that any cancel path, not just
		// the button, still ends the session.
		passwordChangedDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				passwordChangedDialog.dismiss();
				accountSignOut(mContext);
			}
		});
		return passwordChangedDialog;
	}

	/**
	 * 用户登出
	 * 
	 * @param mContext
	 */
	public static void accountSignOut(Context mContext) {
		// Tears the session down in a fixed order. Push notifications are switched off while the
		// account and password are still set; then the in-memory user is cleared, the stored login
		// is overwritten, the user is logged out and the screen changes. Reordering would hand
		// null credentials to the push call.
		Users user = Users.getCurrentUser();
		// Push shutdown runs only when GCM is supported; otherwise the device list is not read.
		if (GCMHelper.isSupportGCM) {
			// Copies the provider's devices into a new list, so the push call gets its own list
			// object rather than the provider's.
			List<AdvancedDevice> devices = new ArrayList<AdvancedDevice>();
			devices.addAll(DeviceProvider.getInstance().getDeviceList());

			// Credentials are read here, before the lines below set them to null; the first
			// argument is passed as null.
			GCMHelper.closePushNotification(null, devices, mContext, user.getAccount(), user.getPassword());
		}

		user.setPid(0);
		user.setAccount(null);
		user.setPassword(null);
		user.setRedirectAddr(null);
		user.setOnErrorListener(null);

		// Overwrites the saved login with an empty account, the encoded form of an empty password
		// and isRemembered false, so the remembered login is not restored. commit() writes
		// synchronously before the screen changes.
		SharedPreferences sharedPreferences = mContext.getSharedPreferences("dlink", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("password", DlinkUtils.encString(""));
		editor.putString("account", "");
		editor.putBoolean("isRemembered", false);
		editor.commit();

		user.logOut();

		// The context must be the hosting main activity. On tablets it is cast to
		// MainActivityForPad and finished; otherwise it is cast to MainActivityForPhone and sent a
		// bundle with loginPage true. Any other context type fails the cast with
		// ClassCastException.
		if (DeviceInfo.isTablet(mContext)) {
			((MainActivityForPad) mContext).finish();
		} else {
			Bundle bundle = new Bundle();
			bundle.putBoolean("loginPage", true);
			((MainActivityForPhone) mContext).onRespond(bundle);
		}
	}
	
	/**
	 * 飞行模式
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomTwoDialog createAirModeDialog(final Context mContext) {
		final CustomTwoDialog airModeDialog = new CustomTwoDialog(mContext);
		airModeDialog.setMessage(R.string.warning, R.string.airplane_errmsg);
		// The left button reads ok and only dismisses; the right button reads Settings and opens
		// the system airplane-mode settings.
		airModeDialog.setButtonText(R.string.ok, R.string.Settings);

		airModeDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				airModeDialog.dismiss();
			}
		});
		airModeDialog.getRightButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				airModeDialog.dismiss();
				// The start is wrapped because startActivity throws ActivityNotFoundException when
				// no settings screen resolves. The exception is printed and the dialog simply
				// stays closed.
				Intent intent = new Intent(Settings.ACTION_AIRPLANE_MODE_SETTINGS);
				try {
					mContext.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		return airModeDialog;
	}
	
	/**
	 * 不在同一个局域网内
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomTwoDialog createDiffWifiDialog(final Context mContext) {
		final CustomTwoDialog diffWifiDialog = new CustomTwoDialog(mContext);
		diffWifiDialog.setMessage(R.string.warning, R.string.diff_wifi_info);
		diffWifiDialog.setButtonText(R.string.ok, R.string.Settings);

		diffWifiDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				diffWifiDialog.dismiss();
			}
		});
		diffWifiDialog.getRightButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				diffWifiDialog.dismiss();
				// Same pattern as the airplane dialog, but it opens the system Wi-Fi settings.
				Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
				try {
					mContext.startActivity(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		return diffWifiDialog;
	}

	/**
	 * App Rating Dialog
	 * 
	 * @param mContext
	 * @return
	 */
	public static CustomTwoDialog createRatingDialog(final Context mContext) {
		final CustomTwoDialog ratingDialog = new CustomTwoDialog(mContext);

		// Uses the String overload of setMessage, resolving both resources first; the left button
		// is the refusal and the right button is the acceptance.
		ratingDialog.setMessage(mContext.getResources().getString(R.string.rating_app_title), mContext.getResources().getString(R.string.rating_app_content));
		ratingDialog.setButtonText(R.string.rating_button_no, R.string.rating_button_yes);

		ratingDialog.getLeftButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ratingDialog.dismiss();
				// Declining records showRating false in the dlink preferences.
				SharedPreferences sharedPreferences = mContext.getSharedPreferences("dlink", Context.MODE_PRIVATE);
				sharedPreferences.edit().putBoolean("showRating", false).commit();
			}
		});
		ratingDialog.getRightButton().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ratingDialog.dismiss();
				Intent rateIntent = new Intent(Intent.ACTION_VIEW);
				rateIntent.setData(Uri.parse("market://details?id=com.drarano.mydlink"));
				// showRating is cleared and the store opened only when some installed app can
				// handle the URI. If none resolves, the dialog just closes and the flag stays
				// unchanged.
				if (mContext.getPackageManager().queryIntentActivities(rateIntent, 0).size() > 0) {
					SharedPreferences sharedPreferences = mContext.getSharedPreferences("dlink", Context.MODE_PRIVATE);
					sharedPreferences.edit().putBoolean("showRating", false).commit();
					mContext.startActivity(rateIntent);
				}
			}
		});
		return ratingDialog;
	}
}
