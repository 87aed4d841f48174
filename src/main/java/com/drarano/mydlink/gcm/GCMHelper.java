/*
 * Turns push notifications on or off for the user's devices on the server, and reads back which
 * devices have push enabled, using the GCM registration id stored on the phone. The save and close
 * paths run the server call in an AsyncTask and report back by sending SUCCESS, FAIL or
 * PASSWORD_CHANGED as an empty message to the caller's Handler. initDevicePushNotificationState
 * runs on the calling thread and returns a boolean instead. With no stored registration id, each
 * path skips the server and reports failure.
 */
package com.drarano.mydlink.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;

import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.exception.UserInvalidException;
import com.drarano.mydlinkbase.openapi.UserOpenApiHelper;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.List;

public class GCMHelper {
	public static boolean isSupportGCM = false;
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID"; // Place here
																	// your
																	// Google
																	// project
																	// id
	public static final int SUCCESS = 1;
	public static final int FAIL = 0;
	public static final int PASSWORD_CHANGED = 2;
	
	private static String mydlinkNo;

	public static String getMydlinkNo() {
		return mydlinkNo;
	}

	public static void setMydlinkNo(String mydlinkNo) {
		GCMHelper.mydlinkNo = mydlinkNo;
	}

	/**
	 * Holds the most recent save or close task, cleared in onPostExecute; a new call replaces the
	 * reference without checking whether an earlier task is still running.
	 */
	private static AsyncTask<Void, Void, Integer> mRegisterTask;

	/**
	 * Save push notification
	 * 
	 * @param handler
	 * @param context
	 * 
	 */
	public static void savePushNotification(final Handler handler,
			final Context context) {
		final String regId = GCMRegistrar.getRegistrationId(context);

		mRegisterTask = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				// ret starts at FAIL, which is 0, and the success path never changes it, so 0
				// means the save call returned; -1 means no id or a general error, and -2 means a
				// UserInvalidException.
				int ret = FAIL;
				List<AdvancedDevice> devices = DeviceProvider
						.getInstance().getDeviceList();
				try {
					if (!TextUtils.isEmpty(regId)) {
						Users curUser = Users.getCurrentUser();
						String accout = curUser.getAccount();
						String password = curUser.getPassword();
						UserOpenApiHelper.saveDevicesMPNService(context,
								devices, regId, accout, password);
					} else {
						ret = -1;
					}
				} catch (UserInvalidException e) {
					ret = -2;
					e.printStackTrace();
				} catch (Exception e) {
					ret = -1;
					e.printStackTrace();
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Integer result) {
				mRegisterTask = null;

				// Internal codes map to handler messages: -2 to PASSWORD_CHANGED, -1 to FAIL, 0 to
				// SUCCESS; with a null handler the result is dropped.
				switch (result) {
				case -2:
					if (handler != null) {
						handler.sendEmptyMessage(PASSWORD_CHANGED);
					}
					break;
				case -1:
					if (handler != null) {
						handler.sendEmptyMessage(FAIL);
					}
					break;
				case 0:
					if (handler != null) {
						handler.sendEmptyMessage(SUCCESS);
					}
					break;
				default:
					break;
				}
			}
		};

		mRegisterTask.execute(null, null, null);
	}

	/**
	 * Close push notification
	 * 
	 * @param handler
	 * @param devices
	 * @param context
	 * @param account
	 * @param password
	 */
	public static void closePushNotification(final Handler handler,
			final List<AdvancedDevice> devices, final Context context,
			final String account, final String password) {
		final String regId = GCMRegistrar.getRegistrationId(context);
		mRegisterTask = new AsyncTask<Void, Void, Integer>() {
			@Override
			protected Integer doInBackground(Void... params) {
				int ret = FAIL;
				try {
					if (!TextUtils.isEmpty(regId)) {
						List<AdvancedDevice> supportPushDevices = new ArrayList<AdvancedDevice>();
						// Only devices whose features and jsonFeatures both report supportPush are
						// sent; a device with true in one and false in the other is left out of
						// the request.
						for (AdvancedDevice device : devices) {
							if (device.features.supportPush
									&& device.jsonFeatures.supportPush) {
								supportPushDevices.add(device);
							}
						}

						UserOpenApiHelper.closeDevicesMPNService(context,
								supportPushDevices, regId, account, password);

						// After the server call returns, every device in the list, including those
						// filtered out above, is marked not opened and not selected; if the call
						// throws, no device changes.
						for (AdvancedDevice device : devices) {
							device.setOpenedPush(false);
							// 更新选择状态
							device.setSelectedOpenPush(false);
						}
					} else {
						ret = -1;
					}
				} catch (Exception e) {
					// Any exception becomes FAIL; unlike the save path, there is no
					// PASSWORD_CHANGED outcome here.
					ret = -1;
					e.printStackTrace();
				}
				return ret;
			}

			@Override
			protected void onPostExecute(Integer result) {
				mRegisterTask = null;

				switch (result) {
				case -1:
					if (handler != null) {
						handler.sendEmptyMessage(FAIL);
					}
					break;
				case 0:
					if (handler != null) {
						handler.sendEmptyMessage(SUCCESS);
					}
					break;
				default:
					break;
				}
			}
		};
		mRegisterTask.execute(null, null, null);
	}

	/**
	 * Init Push notification device
	 * 
	 * @param context
	 * @param account
	 * @param password
	 * @return
	 */
	public static boolean initDevicePushNotificationState(Context context,
			String account, String password) {
		final String regId = GCMRegistrar.getRegistrationId(context);
		boolean isSuccess = false;
		List<AdvancedDevice> devices = DeviceProvider.getInstance()
				.getDeviceList();
		if (!TextUtils.isEmpty(regId)) {
			List<Integer> openedDevices = new ArrayList<Integer>();
			try {
				openedDevices = UserOpenApiHelper.getOpenedPushDevicesNo(
						context, regId, account, password);
				// Devices are matched by mydlink number: if the server returns [101], only the
				// device numbered 101 is marked opened and selected, and unlisted devices keep
				// their existing flags.
				for (int i = 0; i < openedDevices.size(); i++) {
					int devMydlinkNo = openedDevices.get(i);
					for (AdvancedDevice device : devices) {
						if (device.getMydlinkno() == devMydlinkNo) {
							device.setOpenedPush(true);
							device.setSelectedOpenPush(true);
						}
					}
				}
				isSuccess = true;
			} catch (Exception e) {
				isSuccess = false;
				e.printStackTrace();
			}
		}
		return isSuccess;
	}
}
