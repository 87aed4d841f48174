/*
 * Runs a started service whose background thread, once a minute while the app is in the
 * foreground, checks devices with a firmware upgrade in progress and shows a dialog when each one
 * finishes. Each pass reads the signed-in account's database of (device number, start time) rows.
 * Rows older than 15 minutes are removed and reported as success or failure from the device's
 * cached firmware flag. The other devices are refreshed from the server, and any that are now up
 * to date are removed and reported. Dialogs are posted through a main-thread handler, and
 * upgradeFlag ties the thread's loop to the service's lifetime.
 */
package com.drarano.mydlink;

import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;

import com.drarano.mydlink.dialog.CustomOneDialog;
import com.drarano.mydlink.util.DeviceInfo;
import com.drarano.mydlinkbase.db.MyDatabaseAdapter;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.DeviceProvider;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.openapi.UserOpenApiHelper;
import com.drarano.mydlinkbase.util.DlinkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FwUpgradeService extends Service{
	/**
	 * Column indexes into rows returned by dbHelper.select(): column 1 holds the device number and
	 * column 2 the upgrade start time in epoch seconds.
	 */
	public static final int FW_UPGRADE_DB_DLINK_NO = 1;
	public static final int FW_UPGRADE_DB_START_TIME = 2;
	
	private static final int UPGRADE_CHECK_GAP = 60; // 60s
	/**
	 * A device still listed this many seconds after its start time is taken out of the database
	 * and reported with whatever firmware state is cached, without asking the server again.
	 */
	private static final int UPGRADE_LIMIT_TIME = 15 * 60; // 15mins
	
	/**
	 * A single thread per service instance; onStartCommand starts it only on the first call, while
	 * upgradeFlag is still false.
	 */
	private FwUpgradeThread upgradeThread = new FwUpgradeThread();
	private boolean upgradeFlag = false;
	
	/**
	 * Built on the thread's first full pass and reused afterwards; it is opened and closed once
	 * per pass.
	 */
	private MyDatabaseAdapter dbHelper;
	
	/**
	 * Created when the service is constructed, so runnables posted from the worker thread run on
	 * the main thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (upgradeFlag == false) {
			upgradeFlag = true;
			upgradeThread.start();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	public void onDestroy() {
		// Clearing the flag makes the worker loop end the next time it checks the condition.
		upgradeFlag = false;
		super.onDestroy();
	}
	
	///////////////////   Inner class thread for upgrade DB service  /////////////////////////////////////////
	private class FwUpgradeThread extends Thread {
		@Override
		public void run() {
			while (upgradeFlag) { // runs until the service is destroyed
				// While the app is not in the foreground, no database or network work is done; the
				// thread only sleeps and checks again.
				if (DlinkUtils.isTopApp(FwUpgradeService.this) == false) {
					try {
						sleep(UPGRADE_CHECK_GAP * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				Users user = Users.getCurrentUser();
				final String mail = user.getAccount();
				final String password = user.getPassword();
				final String accessToken = user.getUserAccessToken();

				if(TextUtils.isEmpty(mail) || TextUtils.isEmpty(accessToken) 
						|| user.getState() == 49153){
					try {
						sleep(UPGRADE_CHECK_GAP * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}

				// Each account gets its own database, named by the MD5 hash of the account string
				// plus "fw_upgrade".
				String dbName = mail + "fw_upgrade";
				if (dbHelper == null) {
					dbHelper = new MyDatabaseAdapter(FwUpgradeService.this, DlinkUtils.MD5(dbName));
				}
				
				try {
					dbHelper.openDB(DlinkUtils.MD5(dbName));
				} catch (Exception e) {
					e.printStackTrace();
					dbHelper.closeDB();
					continue;
				}
				
				// get all mydlink_no in DB
				Cursor cursor = dbHelper.select();
				Map<Integer, Integer> upgradeDevicesMap = new HashMap<Integer, Integer>();
				if (cursor != null) {
					while (cursor.moveToNext()) {
						int mydlinkNo = cursor.getInt(FW_UPGRADE_DB_DLINK_NO);
						int startTime = cursor.getInt(FW_UPGRADE_DB_START_TIME);
						// If the same device number appears twice, the later row's start time
						// wins.
						upgradeDevicesMap.put(mydlinkNo, startTime);
					}
					cursor.close();
				}
				if (upgradeDevicesMap.size() == 0) {
					try {
						sleep(UPGRADE_CHECK_GAP * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				Set<Integer> key = upgradeDevicesMap.keySet();
				List<AdvancedDevice> Devices = DeviceProvider.getInstance().getDeviceList();
				final List<AdvancedDevice> needCheckdevices = new ArrayList<AdvancedDevice>();
				final List<Integer> deletedDevices = new ArrayList<Integer>();
				long nowTime = System.currentTimeMillis()/1000;
				// Example: with nowTime 1000, a start time of 200 gives 800 < 900, so the device
				// is checked; a start time of 50 gives 950, so it expires.
				for (int mydlinkNo : key) {
					int startTime = upgradeDevicesMap.get(mydlinkNo);
					if (nowTime - startTime < UPGRADE_LIMIT_TIME) {
						for (AdvancedDevice device : Devices) {
							if (device.getMydlinkno() == mydlinkNo) {
								needCheckdevices.add(device);
							}
						}
					} else {
						// The row is deleted before the dialog, so an expired device is reported
						// at most once.
						dbHelper.deleteByNumber(mydlinkNo);
						deletedDevices.add(mydlinkNo);
						final AdvancedDevice device = DeviceProvider.getInstance().getDeviceByDlinkNo(mydlinkNo);
						if (device != null) {
							if (device.is_fw_uptodate()) {
								showUpgradeDialog(device, true);
							} else {
								showUpgradeDialog(device, false);
							}
						}
					}
				}
				if (deletedDevices.size() > 0) {
					for (int delDeviceNo : deletedDevices) {
						upgradeDevicesMap.remove(delDeviceNo);
					}
					deletedDevices.clear();
				}
				if (needCheckdevices.size() == 0) {
					try {
						sleep(UPGRADE_CHECK_GAP * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					continue;
				}
				
				try {
					// Refreshes the listed devices' state from the server, including the
					// up-to-date flag read below. Errors are only logged, so devices keep their
					// cached flags.
					UserOpenApiHelper.setDeviceInfo(FwUpgradeService.this, needCheckdevices, mail, password);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				for (AdvancedDevice device : needCheckdevices) {
					if (device.is_fw_uptodate()) {
						int mydlinkNo = device.getMydlinkno();
						// Devices that are still not up to date keep their rows and are checked
						// again on the next pass.
						dbHelper.deleteByNumber(mydlinkNo);
						upgradeDevicesMap.remove(mydlinkNo);
						showUpgradeDialog(device, true);
					} 
				}
				dbHelper.closeDB();
				
				try {
					sleep(UPGRADE_CHECK_GAP * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	private void showUpgradeDialog(final AdvancedDevice device, final boolean success) {
		// No dialog is posted when the app is not in the foreground, even though the caller has
		// already removed the device's row.
		if (DlinkUtils.isTopApp(FwUpgradeService.this)) {
			handler.post(new Runnable(){
				@Override
				public void run() {
					String deviceName = device.getDeviceName();
					// Clears the device's upgrading mark so other screens stop treating it as
					// busy.
					device.set_fw_upgrading(false);
					
					final CustomOneDialog oneDialog = new CustomOneDialog(FwUpgradeService.this);
					String title = getString(R.string.problem_find_device_title);
					final String msgString;
					if (success) {
						msgString = deviceName + " " + FwUpgradeService.this.getString(R.string.upgrade_firmware_successfully);
					} else {
						msgString = deviceName + " " + FwUpgradeService.this.getString(R.string.failed_to_upgrade_firmware);
					}
					oneDialog.setMessage(title, msgString);
					oneDialog.getmDoneButton().setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							oneDialog.dismiss();
							// update top list
							if(DeviceInfo.isTablet(FwUpgradeService.this)) {
								sendBroadcast(new Intent("com.drarano.mydlink.updateList"));
							} else {
								sendBroadcast(new Intent("com.drarano.mydlink.updateList"));
							}
						}
					});
			
					oneDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							oneDialog.dismiss();
							// update top list
							if(DeviceInfo.isTablet(FwUpgradeService.this)) {
								sendBroadcast(new Intent("com.drarano.mydlink.updateList"));
							} else {
								sendBroadcast(new Intent("com.drarano.mydlink.updateList"));
							}
						}
					});
					// A system alert window type lets the dialog show from a Service, which has no
					// activity window to attach to.
					oneDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					oneDialog.show();
					
				}});
			
		}
	}
}
