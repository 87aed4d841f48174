/*
 * Static helpers that turn the stored device-info and device-list results into camera records, and
 * that keep per-device firmware-upgrade and latency-check state in SessionManager. buildCameraData
 * and refreshCameraList pass each TaskDetail through buildDeviceInfo, resolveDeviceType and
 * applyFeatureFlags, then store the result with SessionManager.setCameraData. q and s write a
 * status, a counter and a start time keyed by the device's mydlink number. refreshUpgradingDevices
 * and refreshLatencyDevices read these back to report devices or reset expired ones, and the
 * timeout checks drop expired devices from the lists held in DataManager. The public aliases near
 * the end forward to these methods.
 */
package app.liveview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.drarano.mydlink.lite20.LiteUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.device.CameraData;
import app.device.CameraDevice;
import app.device.CameraData.GroupType;
import app.device.CameraInfo;
import app.device.Device;
import app.device.Device.CameraCapability;
import app.device.Device.DeviceType;
import app.device.DeviceModel;
import app.device.FwDevice;
import app.device.LatDevice;
import app.host.DataManager;
import app.host.FragmentBase;
import app.model.AppInfo;
import app.model.TaskDetail;
import app.net.ImageLoader;
import app.openapi.Digest;
import app.openapi.OpenApiHelper;
import app.openapi.UserAccount;
import app.session.SessionManager;
import app.tunnel.TunnelManager;
import app.wizard.QrcSetupData;
import app.wizard.WizardConfig;
import config.LiteConfig;

public abstract class DeviceUtils {

	/**
	 * Reports the devices that are still upgrading their firmware and resets
	 * the persisted state of those upgrading for more than 15 minutes.
	 */
	public static void refreshUpgradingDevices(FragmentBase f, DataManager dm) {
		// Without a session nothing is read or reset, and the list in DataManager is left as it
		// is.
		if (SessionManager.getInstance() != null) {
			ArrayList<FwDevice> upgradingDevice = new ArrayList<FwDevice>();

			List<FwDevice> upgradingList = (List<FwDevice>) dm
					.get("id_upfw_devs");
			if (upgradingList != null) {
				for (int i = 0, j = upgradingList.size(); i < j; ++i) {
					FwDevice ui = (FwDevice) upgradingList.get(i);
					// Session keys are the mydlink number in decimal, the same keys q and r write.
					String nickName = String.format("%d", ((FwDevice) upgradingList.get(i)).getMydlinkNo());
					String isFWUpgrading = SessionManager.getInstance().getValue("FW_STATUS",
							nickName);

					String upgradingCounter = SessionManager.getInstance().getValue(
							"FW_COUNTER", nickName);

					// The counter is scaled against 15 steps: a counter of 3 gives (int)(3 / 15.0
					// * 100) = 20, and a missing counter parses as 0.
					int percent = (int) (Digest.parseInt(upgradingCounter,
							0) / 15.0f * 100.0f);

					// Only a status that is present and not "0" counts as upgrading; q writes "1"
					// on start and "0" on reset.
					if ((isFWUpgrading != null) && !isFWUpgrading.equals("0")) {
						String upgradeTime = SessionManager
								.getInstance()
								.getValue("FW_UPGRADE_TIME",
										String.format("%d",
												((FwDevice) upgradingList
														.get(i)).getMydlinkNo()));
						if (upgradeTime == null) {
							upgradeTime = "";
						}
						long upgradeTimeLong = Digest.parseLong(upgradeTime, 0);

						// With no recorded start time there is nothing to expire, so the device is
						// reported with the computed progress.
						if (upgradeTime.isEmpty() && (upgradeTimeLong <= 0)) {

							((FwDevice) upgradingList.get(i)).setProgress(percent);
							f.sendMessage(0, (FwDevice) upgradingList.get(i));

						} else {
							// The stored time is in epoch seconds (see r), so this gives whole
							// minutes elapsed. A start 960 s ago gives 16, which is over 15 and
							// triggers a reset; 900 s gives 15 and the device is still reported.
							long diffTime = (System.currentTimeMillis() / 1000 - upgradeTimeLong) / 60;

							// An expired upgrade is reset to status "0" and counter -1, its
							// progress is zeroed, and it is not reported.
							if (diffTime > 15) {
								DeviceUtils.q(true,
										((FwDevice) upgradingList.get(i)).getMydlinkNo());
								((FwDevice) upgradingList.get(i)).setProgress(0);
								DeviceUtils.q(true,
										((FwDevice) upgradingList.get(i)).getMydlinkNo());
								continue;
							} else {
								f.sendMessage(0, (FwDevice) upgradingList.get(i));
							}
						}
					}
				}

				// The same list object is stored back, so the progress values set above stay
				// visible to later readers.
				dm.put("id_upfw_devs",
						(Object) upgradingList);
			}
		}
	}

	/**
	 * Latency-check counterpart of refreshUpgradingDevices. It uses the same status and start-time
	 * scheme under the LAT_ keys, with a 5-minute limit instead of 15. It sets no progress and
	 * reports through postMessage rather than sendMessage.
	 */
	public static void refreshLatencyDevices(FragmentBase f, DataManager dm) {
		if (SessionManager.getInstance() != null) {
			ArrayList<LatDevice> latencyDevice = new ArrayList<LatDevice>();

			List<LatDevice> latencyList = (List<LatDevice>) dm
					.get("id_chlat_devs");
			if (latencyList != null) {
				for (int i = 0, j = latencyList.size(); i < j; ++i) {
					LatDevice ui = (LatDevice) latencyList
							.get(i);

					String nickName = String.format("%d", ((LatDevice) latencyList.get(i)).getMydlinkNo());
					String isLATUpgrading = SessionManager.getInstance().getValue("LAT_STATUS",
							nickName);

					String latencyCounter = SessionManager.getInstance().getValue("LAT_COUNTER",
							nickName);

					Digest.parseInt(latencyCounter, 0);

					if ((isLATUpgrading != null) && !isLATUpgrading.equals("0")) {
						String upgradeTime = SessionManager
								.getInstance()
								.getValue("LAT_UPGRADE_TIME",
										String.format("%d",
												((LatDevice) latencyList
														.get(i)).getMydlinkNo()));
						if (upgradeTime == null) {
							upgradeTime = "";
						}
						long upgradeTimeLong = Digest.parseLong(upgradeTime, 0);

						if (upgradeTime.isEmpty() && (upgradeTimeLong <= 0)) {

							f.postMessage(0, (LatDevice) latencyList.get(i));

						} else {
							long diffTime = (System.currentTimeMillis() / 1000 - upgradeTimeLong) / 60;

							// Example: a check started 360 s ago gives 6 minutes, which is over
							// the limit. s(true) then writes status "0" and counter -1, and the
							// device is not reported.
							if (diffTime > 5) {
								DeviceUtils.s(true,
										((LatDevice) latencyList.get(i))
												.getMydlinkNo());

								continue;
							} else {
								f.postMessage(0, (LatDevice) latencyList
										.get(i));
							}
						}
					}

				}
				dm.put("id_chlat_devs",
						(Object) latencyList);
			}
		}
	}

	/**
	 * Builds a CameraDevice from one TaskDetail. Session id, locale and carrier come from the
	 * first AppInfo whose user agent equals the task name; without a match they stay unset.
	 */
	public static CameraInfo buildDeviceInfo(List<AppInfo> deviceInfos, TaskDetail t){
		// The device live view opens: MAC without colons as its uid, reachable remotely while online.
		CameraDevice v = new CameraDevice();
		// A serial of "aa:bb:cc" becomes "AABBCC", which also serves as the uid.
		v.setMac(t.getSerialNumber().replace(":", "").toUpperCase());
		v.setUid(v.getMac());
		v.setDeviceId(t.getName());
		v.setPassword(t.getPassword());
		v.setModel(t.getModel());
		v.setRemoteAccess(t.getActive());

		for( AppInfo ai : deviceInfos){
															
			if( t.getName().equals(ai.getUserAgent()) ){
				v.setSessionId(ai.getSessionId().replace(":", "").toUpperCase());
                v.setLocale(ai.getLocale());
                v.setCarrier(ai.getCarrier());
				break;				
			}
		}

		// The name must be a decimal integer: "007" is stored as "7". A non-numeric name throws
		// NumberFormatException, and so do a non-numeric description or color below.
		v.setName(String.valueOf(Integer.valueOf(t.getName())));
		v.setName(String.valueOf(Integer.valueOf(t.getName())));
		v.setCaption(t.getCaption());
		v.setAuthor(t.getAuthor());
		v.setSummary(t.getSummary());
		v.setDescription(Integer
				.valueOf(t.getDescription()));
		v.setDescription(Integer
				.valueOf(t.getDescription()));
		v.setCategory(t.getCategory());
		v.setColor(Integer.valueOf(t.getColor()));
		v.setColor(Integer.valueOf(t.getColor()));
		v.setLabel(t.getLabel());
		v.setIcon(t.getIcon());
		v.setNote(t.getNote());
		v.setActive(t.getActive());
		v.setVisible(t.isVisible());
		v.setStarred(t.isStarred());
		v.setFooter(t.getFooter());
		v.setStartedAt(t.getStartedAt());

		v.setInitialized(true);

		return v;
	}
	
	/**
	 * Sets the device type from the category of the matching LiteConfig entry. Only for cameras
	 * does it also fill capabilities, model and model-group flags from the features LiteConfig
	 * lists for the country. It returns the object it was given. An empty device table, no match
	 * or an unrecognized category each give UNKNOWN_DEVICE.
	 */
	public static CameraInfo resolveDeviceType(CameraInfo camera){
		// The device table and the model groups are keyed by the model name.
		String macAddress = camera.getModelName();
		String modelName = camera.getModelName();
		String countryId = camera.getCountryId();

		List supportedDevices = LiteConfig.getDevices();
		if( supportedDevices == null || supportedDevices.size() == 0){
			camera.setDeviceType(DeviceType.UNKNOWN_DEVICE);
			return camera;
		}

		LiteConfig.Device deviceCapabilities = LiteConfig.findDevice(macAddress, modelName);
		if (deviceCapabilities == null) {
            camera.setDeviceType(DeviceType.UNKNOWN_DEVICE);
			return camera;
		}else{
			if(deviceCapabilities.category.equals("Camera")){
				camera.setDeviceType(DeviceType.CAMERA_DEVICE);
				List<Integer> features = LiteConfig.getFeatures(deviceCapabilities, countryId);
				camera.capability = applyFeatureFlags(features, camera.capability);
				
				CameraInfo cameraInfo = applyModelType(features, camera);
				
				if (cameraInfo.getModel() == DeviceModel.NIPCA) {
					cameraInfo.setDcs1100Group(LiteConfig.isDcs1100Group(macAddress));
					cameraInfo.setDcs942Group(LiteConfig.isDcs942Group(macAddress));
					// A NIPCA model that matches neither group is treated as the 942 group, so at
					// least one of the two flags holds.
					if ( !cameraInfo.isDcs1100Group() && !cameraInfo.isDcs942Group() ) {
						cameraInfo.setDcs942Group(true);
					}

				} else {
					cameraInfo.setDcs1100Group(false);
					cameraInfo.setDcs942Group(false);
				}
				cameraInfo.setDcs940L(LiteConfig.isDcs940L(macAddress));
				cameraInfo.setDcs931Group(LiteConfig.isDcs931Group(macAddress));

				cameraInfo.setNotLegacy(LiteConfig.isNotLegacy(macAddress));
				cameraInfo.setDcs5222Group(LiteConfig.isDcs5222Group(macAddress));

				// Auto night vision implies night mode. The flag is only switched on here, never
				// off.
				if( cameraInfo.capability.isSupportAutoNightVision == true){
					cameraInfo.capability.isSupportNightMode = true;
				}
				
				return cameraInfo;
			}else if(deviceCapabilities.category.equals("Router")){
				camera.setDeviceType(DeviceType.ROUTER_DEVICE);
				return camera;
			}else if(deviceCapabilities.category.equals("NAS")){
				camera.setDeviceType(DeviceType.NAS_DEVICE);
				return camera;
			}else if(deviceCapabilities.category.equals("NVR")){
				camera.setDeviceType(DeviceType.NVR_DEVICE);
				return camera;
			}else{
				camera.setDeviceType(DeviceType.UNKNOWN_DEVICE);
				return camera;
			}
		}
	}
	
	public static List<CameraInfo> getPendingList(Context context, CameraInfo cameraInfo) {
		List<CameraInfo> pendingList = new ArrayList<CameraInfo>();

		return pendingList;
	}
	
	/**
	 * Apply camera model type flags (NIPCA/Alpha/Appro/DCS940L) to CameraInfo.
	 * Without a recognized value the model stays UNKNOWN.
	 */
	public static CameraInfo applyModelType(List<Integer> features, CameraInfo camera){
	    Iterator<Integer> iterator;
	    
    	// The model is reset first so a model from an earlier call can't survive. When several
    	// model codes appear, the last one wins: [302, 304] ends as APPRO.
    	camera.setModel(DeviceModel.UNKNOWN);
		for(iterator = features.iterator(); iterator.hasNext();) {
	            Integer i = (Integer)iterator.next();
	            if(i.equals(Integer.valueOf(302)))
	            	camera.setModel(DeviceModel.NIPCA);
	            else if(i.equals(Integer.valueOf(303)))
	            	camera.setModel(DeviceModel.ALPHA);
	            else if(i.equals(Integer.valueOf(304)))
	            	camera.setModel(DeviceModel.APPRO);
	            else if(i.equals(Integer.valueOf(305)))
	            	camera.setModel(DeviceModel.DCS940L);
	    }
		
		return camera;
	}
	
	/**
	 * Maps each feature code to one capability flag and ignores codes without a case. Flags are
	 * only ever set to true, so they add up across calls on the same object, and an earlier true
	 * stays when its code is absent. The result is what joinLiveviewNames returns for the updated
	 * capability.
	 */
	public static CameraCapability applyFeatureFlags(List<Integer> features, CameraCapability capability){
		
		Iterator<Integer> iterator;

         for(iterator = features.iterator(); iterator.hasNext();) {
	            int i = ((Integer)iterator.next()).intValue();
	            switch(i) {
	            	case 1:
	            		capability.isSupportMjpeg = true;
	            		break;
	
	            	case 2:
	            		capability.isSupportMpeg4 = true;
	            		break;
	
	            	case 3:
	            		capability.isSupportH264 = true;
	                	break;
	                    	
	            	case 4:
	                capability.isSupportH264HiResMode = true;
	            	 break;
	
	            	case 5:
	            	 capability.isSupportWebLiveview = true;
	                 break;
	
	                case 7:
	                	capability.isSupportIR = true;
	                	break;
	
	                case 8:
	                	capability.isSupportBrightnessControl = true;
	                	break;
	
	                case 9:
	                	capability.isSupportContrastControl = true;
	                	break;
	
	                case 10:
	                	capability.isSupportImageQualityControl = true;
	                	break;
	
	                case 11:
	                	capability.isSupportInternalMicrophone = true;
	                	break;
	
	                case 12:
	                	capability.isSupportBacklightControl = true;
	                	break;
	
	                case 13:
	                	capability.isSupportMicroSDCardPlayback = true;
	                	break;
	
	                case 14:
	                	capability.isSupportFlipControl = true;
	                	break;
	
	                case 15:
	                	capability.isSupportMirrorControl = true;
	                	break;
	
	                case 18:
	                	capability.isSupportTimeStamp = true;
	                	break;
	
	                case 19:
	                	capability.isSupportAutoNightVision = true;
	                	break;
	
	                case 20:
	                	capability.isSupportAutoIR = true;
	                	break;
	
	                case 21:
	                	capability.isSupportExternalSpeaker = true;
	                	break;
	
	                case 23:
	                	capability.isSupportCameraFW = true;
	                	break;
	
	                case 24:
	                	capability.isSupportManualRecording = true;
	                	break;
	
	                case 25:
	                	capability.isSupportLanWifiConfig = true;
	                	break;
	
	                case 26:
	                	capability.isSupportPanTilt = true;
	                	break;
	                
	                case 29:
	                	capability.isSupportZoom = true;
	                	break;
	
	                case 38:
	                	capability.isSupportEventListControl = true;
	                	break;
	
	                case 59:
	                	capability.isSupportOutlet = true;
	                	break;
	
	                case 309:
	                	capability.isSupportDoorLock = true;
	                	break;
	
	                case 310:
	                	capability.isSupportLightBulb = true;
	                	break;
	                	
	                case 321:
	                	capability.isSupportThermostat = true;
	                	break;
	                    	
	                case 1100: 
	                	capability.isSupportModApp = true;
	                	break;
	                	
	                case 1101:
	                	capability.isSupportModCamera = true;
	                	break;
	                	
	                case 1102:
	                	capability.isSupportModTime = true;
	                	break;
	                	
	                case 1000:
	                	capability.isSupportSensor = true;
	                	break;	                	
	            } 
         }
		return capability.joinLiveviewNames();
	}
	
	/**
	 * Prefers the account saved under "id_user_data". If none is stored it falls back to the
	 * OpenApiHelper's account, and it returns null when that helper is also missing.
	 */
	public static UserAccount getUserData(Context context, DataManager dm) {
		UserAccount account = (UserAccount) dm.load(context,
				"id_user_data");
		if (account == null) {
			OpenApiHelper oa = (OpenApiHelper) dm
					.get("id_openapi_ctrl");
			if( oa != null){
				account = oa.getAccount();
			}
		} else {
			account.setUserName(account.getUserName());
			account.setPassword(account.getPassword());
			account.setAccessToken(account.getAccessToken());
		}

		return account;
	}

	/**
	 * Starts (b false) or ends (b true) the upgrade record of a device. Start writes status "1",
	 * counter 0 and, through r, the current time. End writes status "0" and counter -1 and leaves
	 * the stored time. Needs a SessionManager instance.
	 */
	public static void q(boolean b, int macAddress) {
		if (b == false) {
			SessionManager.getInstance().setValue("FW_STATUS",
					String.format("%d", macAddress),
					"1");
			SessionManager
					.getInstance()
					.setValue("FW_COUNTER",
							String.format("%d", macAddress),
							String.valueOf(0));
			r(macAddress);
		} else {
			SessionManager.getInstance().setValue("FW_STATUS",
					String.format("%d", macAddress),
					"0");
			SessionManager
					.getInstance()
					.setValue("FW_COUNTER",
							String.format("%d", macAddress),
							String.valueOf(-1));
		}
	}

	/**
	 * Store the time when firmware upgrade
	 */
	public static void r(int macAddress) {
		// Seconds, not milliseconds: refreshUpgradingDevices divides currentTimeMillis by 1000
		// before subtracting this value.
		Long l = System.currentTimeMillis() / 1000;
		SessionManager
				.getInstance()
				.setValue("FW_UPGRADE_TIME",
						String.format("%d", macAddress),
						l.toString());
	}

	/**
	 * Same scheme as q for the latency check, under the LAT_ keys, with t recording the start
	 * time.
	 */
	public static void s(boolean b, int macAddress) {
		if (b == false) {
			SessionManager.getInstance().setValue("LAT_STATUS",
					String.format("%d", macAddress),
					"1");
			SessionManager
					.getInstance()
					.setValue("LAT_COUNTER",
							String.format("%d", macAddress),
							String.valueOf(0));
			t(macAddress);
		} else {
			SessionManager.getInstance().setValue("LAT_STATUS",
					String.format("%d", macAddress),
					"0");
			SessionManager.getInstance().setValue("LAT_COUNTER",
					String.format("%d", macAddress),
					String.valueOf(-1));
		}
	}

	/**
	 * Store the time when the latency check started
	 */
	public static void t(int macAddress) {
		Long l = System.currentTimeMillis() / 1000;
		SessionManager
				.getInstance()
				.setValue("LAT_UPGRADE_TIME",
						String.format("%d", macAddress),
						l.toString());
	}

	/**
	 * Refreshes the camera list
	 */
	public static void refreshCameraList(Activity a, DataManager dm) {
		// Needs both stored lists to be non-empty and camera data to exist; otherwise it returns
		// without changing anything.
		List<TaskDetail> taskDetails = (ArrayList<TaskDetail>) dm
				.get("id_getDeviceInfo");
		if (taskDetails == null || taskDetails.size() == 0) {
			return;
		}

		List<AppInfo> deviceInfos = (ArrayList<AppInfo>) dm
				.get("id_getDeviceList");

		if (deviceInfos == null || deviceInfos.size() == 0) {
			return;
		}

		CameraData data = SessionManager.getCameraData();
		if (data == null) {
			return;
		}

		// retrieve the camera list
		List cameraList = data.getDevices();
		if (cameraList == null) {
			cameraList = new ArrayList();
		}
		
		// The device list of the current camera data is emptied and refilled. It keeps only
		// entries typed as cameras whose model LiteConfig recognizes.
		cameraList.clear();
		for (TaskDetail t : taskDetails) {
			DeviceType type = LiteUtils.getDeviceType(t.getNickname());
			if (type == DeviceType.CAMERA_DEVICE) {
				CameraInfo ci = buildDeviceInfo(deviceInfos, t);

				ci = resolveDeviceType(ci);
				if (ci.getDeviceType() == Device.DeviceType.UNKNOWN_DEVICE) {
					continue;
				}
				// Flags from the task's items go into featureCapability, which is separate from
				// the capability filled by resolveDeviceType.
				ci.featureCapability = applyFeatureFlags(t.getItems(), ci.featureCapability);
				cameraList.add(ci);

			}
		}

		SessionManager.setCameraData(data);
	}
	
	/**
	 * Persists the account with DataManager.save and also keeps it in memory under the same key.
	 * With a null account, the helper's current account is stored. Otherwise a separate copy
	 * filled by copyFrom is saved, while the given object itself is kept in memory and handed to
	 * the OpenApiHelper. The helper must be present under "id_openapi_ctrl".
	 */
	public static void saveUserData(Context context, DataManager dm,  UserAccount account) {
		OpenApiHelper oa = (OpenApiHelper) dm.get("id_openapi_ctrl");

		if(account == null){
			dm.save(context, "id_user_data",
					(UserAccount) oa.getAccount());
			UserAccount acct = (UserAccount) oa.getAccount();
			dm.put("id_user_data",
					(Object) acct);
		}else{			
			UserAccount copy = new UserAccount();
			copy.copyFrom(account);		
			dm.save(context, "id_user_data", copy);

			dm.put("id_user_data", account);
			oa.setAccount(account);
		}

		return;
	}

	/**
	 * Builds the camera data from the stored device info and device list,
	 * selecting the device of the given task detail.
	 */
	public static CameraData buildCameraData(Activity a, DataManager dm, TaskDetail taskDetail){
		List<TaskDetail> taskDetails = (ArrayList<TaskDetail>) dm
				.get("id_getDeviceInfo");
		if (taskDetails == null || taskDetails.size() == 0) {
			return null;
		}

		List<AppInfo> deviceInfos = (ArrayList<AppInfo>) dm
				.get("id_getDeviceList");

		if (deviceInfos == null || deviceInfos.size() == 0) {
			return null;
		}

		// A missing flag counts as the lite app.
		boolean isPlusApp = false; 
		if( dm.get("id_IsPlusApp") != null){
			isPlusApp = ((Boolean) dm.get("id_IsPlusApp")).booleanValue();
		}

		CameraData data = new CameraData();
		data.setLandscape(LiteUtils.isLandscape(a));
		data.setPrimaryColor(a.getResources().getColor(2131099676));
		data.setSecondaryColor(a.getResources().getColor(2131099679));
		data.setPicturesDirectory(LiteUtils.getPicturesDirectory(isPlusApp));
		
		if(isPlusApp){
			data.setGroupType(GroupType.PLUS);
		}else{			
			data.setGroupType(GroupType.LITE);
		}	
		
		TunnelManager tunnelContollor = (TunnelManager) dm.get("id_tunnel_ctrl");
		data.setTunnelManager(tunnelContollor);

		// retrieve the camera list
		List cameraList = data.getDevices();
		if (cameraList == null) {
			cameraList = new ArrayList();
		}

		// Cameras whose model is unknown are skipped. Other device types are added whatever type
		// resolveDeviceType reports.
		cameraList.clear();
		for (TaskDetail t : taskDetails) {
			DeviceType type = LiteUtils.getDeviceType(t.getNickname());

			if (type == DeviceType.CAMERA_DEVICE) {
				CameraInfo ci = buildDeviceInfo(deviceInfos, t);

				ci = resolveDeviceType(ci);
				if (ci.getDeviceType() == Device.DeviceType.UNKNOWN_DEVICE) {
					continue;
				}
				ci.featureCapability = applyFeatureFlags(t.getItems(), ci.featureCapability);
				cameraList.add(ci);

				// select the camera to show in the local view
				if (t.getName().equals(taskDetail.getName())) {
					data.setSelectedCamera(ci);
					data.setDevice((CameraDevice) ci);
					data.setSelectedImage(LiteUtils.getDeviceDefaultImage(a, ci.getMacAddress()));
				}
			} else {

				CameraInfo ci = buildDeviceInfo(deviceInfos, t);

				ci = resolveDeviceType(ci);

				ci.featureCapability = applyFeatureFlags(t.getItems(), ci.featureCapability);

				cameraList.add(ci);
				// Unlike the camera branch, a matching non-camera device ends the loop, so later
				// task details are not added to the list.
				if (t.getName().equals(taskDetail.getName())) {
					data.setSelectedCamera(ci);
					data.setDevice((CameraDevice) ci);
					data.setSelectedImage(LiteUtils.getDeviceDefaultImage(a, ci.getMacAddress()));
					break;
				}

			}
		}

		SessionManager.setCameraData(data);
		return data;
	}

	/**
	 * Attempts to load a device icon based on its MAC or model. If the icon is
	 * not found a default one will be returned.
	 */
	public static Bitmap loadDeviceIcon(Context context, String modelName,
			String nameId) {
		// First cache key is the identifier without colons in lower case: "AA:BB:CC" gives
		// "aabbcc".
		Bitmap drawabelable = ImageLoader.getInstance(context).getCached(
				nameId.replace(":", "").toLowerCase());
		if( drawabelable != null){
			return drawabelable;
		}else{
			// if the expected device icon is not found, use the default
			// icon based on its model
			drawabelable = ImageLoader.getInstance(context).getCached(
					modelName.replace("-", "_").toLowerCase());
			if (drawabelable != null) {
				return drawabelable;
			}
		}
		// Reached only when both cache keys miss. For example, model "AB-12" was looked up as
		// "ab_12".
		return LiteUtils.getDeviceDefaultImage(context, modelName);
	}

	/**
	 * Creates a request bundle and builds it with the manual operation mode.
	 */
	public static Bundle createManualBundle(DataManager dm) {
	    // Records manual mode in DataManager as a side effect, so it stays set even if the caller
	    // discards the bundle.
	    dm.put("OP_MODE", "manual");
	        
        Bundle result = new Bundle();
        result.putInt(QrcSetupData.ARG_SETUP_MODE, 2);
        return result;		    
	}

	/**
	 * Returns the android id from the Android device.
	 */
	public static String getAndroidId(Context context) {
		return Settings.Secure.getString(context.getContentResolver(), "android_id");
	}

	/**
	 * Returns the model name of the device.
	 */
	public static String getDeviceModel() {
		return Build.MODEL;
	}

	/**
	 * Builds the wizard configuration for the given device item, creating a
	 * new one when none is given.
	 */
	public static WizardConfig createRequest(Context context,
			DeviceItem deviceItem, OpenApiHelper oa, boolean isSp5332) {
		// A null item is replaced by a fresh one whose device info takes the current orientation;
		// an item that is passed in is used as is.
		if (deviceItem == null) {
			deviceItem = new DeviceItem();
			deviceItem.deviceInfo.landscape = LiteUtils.isLandscape(context);
		}

		WizardConfig wc = new WizardConfig();

		wc.setDeviceInfo(deviceItem.deviceInfo);

		// The device table is set only when LiteConfig has one; otherwise the config keeps its own
		// default.
		Object deviceTable = LiteConfig.getValue("Device");
		if (deviceTable != null) {
			wc.setDeviceTable((HashMap) deviceTable);
		}

		wc.setFormFactor(String.valueOf(LiteUtils.getFormFactor(context)));

		wc.setOpenApi(oa);

		wc.setSp5332(isSp5332);

		return wc;
	}

	// The names the device lists call the methods of this class by.
	public static void setUpgradeStatus(boolean done, int mydlinkNo) { q(done, mydlinkNo); }
	/**
	 * The done flag picks start (false) or reset (true). Both upgrade aliases forward to q, and
	 * the latency and Wi-Fi aliases forward to s, so Wi-Fi changes share the LAT_ session keys.
	 */
	public static void setUpgradeFinished(boolean done, int mydlinkNo) { q(done, mydlinkNo); }
	public static void setLatencyStatus(boolean done, int mydlinkNo) { s(done, mydlinkNo); }
	public static void setWifiChangeFinished(boolean done, int mydlinkNo) { s(done, mydlinkNo); }
	public static boolean isUpgradeListChanged(DataManager dm) { return checkUpgradeTimeouts(dm); }
	public static boolean isLatencyListChanged(DataManager dm) { return checkLatencyTimeouts(dm); }
	public static Bundle createWizardArgs(DataManager dm) { return createManualBundle(dm); }
	/**
	 * Wi-Fi changes and latency checks use the same "id_chlat_devs" list and timeout check.
	 */
	public static boolean isWifiChangeListChanged(DataManager dm) { return checkLatencyTimeouts(dm); }
	public static void restoreUpgradeDevices(FragmentBase f, DataManager dm) { refreshUpgradingDevices(f, dm); }
	public static void restoreWifiChangeDevices(FragmentBase f, DataManager dm) { refreshLatencyDevices(f, dm); }

	/**
	 * Drops latency entries whose LAT_TICKCOUNT, read as epoch milliseconds, is more than 6 whole
	 * minutes old. It sets their status to "0", writes the list back, and returns true if any
	 * entry was dropped.
	 */
	public static boolean checkLatencyTimeouts(DataManager dm) {
		boolean updated = false;
		try {

			List<LatDevice> latencyList = (ArrayList<LatDevice>) dm
					.get("id_chlat_devs");
			if (latencyList != null && latencyList.size() > 0) {

				for (int i = 0; i < latencyList.size(); i++) {
					LatDevice entry = latencyList.get(i);
					String macAddress =String.valueOf(entry.getMydlinkNo());
					if(SessionManager.getInstance() != null){
						String tickCount = SessionManager.getInstance().getValue("LAT_TICKCOUNT", macAddress);
						// A missing or non-numeric tick count throws here. The catch prints it,
						// and the method returns whatever it found before that entry.
						Long lTickCount = Long.valueOf(tickCount);
						// Example: a tick 400000 ms ago gives 6 minutes, not over the limit;
						// 420000 ms gives 7 and the entry is removed.
						long diffTime = (System.currentTimeMillis() - lTickCount) / (1000 * 60);
						if (diffTime > 6) {
							latencyList.remove(entry);

							dm.put("id_chlat_devs",
									(Object) latencyList);
							SessionManager.getInstance().setValue("LAT_STATUS",
									macAddress, "0");

							updated = true;
						}
					}
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return updated;
	}

	/**
	 * Removes the devices whose firmware upgrade has timed out and resets
	 * their persisted status in SessionManager.
	 */
	public static boolean checkUpgradeTimeouts(DataManager dm) {
		boolean updated = false;
		try {

			List<FwDevice> upgradingList = (ArrayList<FwDevice>) dm
					.get("id_upfw_devs");
			if (upgradingList != null && upgradingList.size() > 0) {
				for (int i = 0; i < upgradingList.size(); i++) {
					FwDevice entry = upgradingList.get(i);
					String macAddress =String.valueOf(entry.getMydlinkNo());
					if(SessionManager.getInstance() != null){
						String tickCount = SessionManager.getInstance().getValue("FW_TICKCOUNT", macAddress);
						// Same exception path as the latency check when the tick count is missing
						// or not a number.
						Long lTickCount = Long.valueOf(tickCount);
						// The tick count is in milliseconds, unlike FW_UPGRADE_TIME, which is in
						// seconds. With a 16-minute limit, 1020000 ms (17 minutes) removes the
						// entry, while 16 minutes keeps it.
						long diffTime = (System.currentTimeMillis() - lTickCount) / (1000 * 60);
						if (diffTime > 16) {
							Log.i("tag","remove upgrading device array list mydlink no="+ entry.getMydlinkNo());
							upgradingList.remove(entry);
	
							dm.put("id_upfw_devs",
									(Object) upgradingList);
							SessionManager.getInstance().setValue("FW_STATUS",
									macAddress, "0");
	
							updated = true;
						}
					}
	
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return updated;
	}


}
