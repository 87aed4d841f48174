/*
 * Keeps the app-wide device list and sorts each device into camera, router, NVR or unknown lists.
 * setDeviceList clears every list, runs each incoming device through genDevice, which looks up its
 * model and hardware version in the parameter table to set its type and feature flags, then files
 * it by type. The getters hand out the live lists, so earlier holders see each refresh.
 * getDeviceByDlinkNo searches the combined list, and currentDevice and the edit-mode flag are
 * plain shared state.
 */
package com.drarano.mydlinkbase.entity;

import com.drarano.mydlinkbase.app.MydlinkApp;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;
import com.drarano.mydlinkbase.parameterized.PsdController;
import com.drarano.mydlinkbase.util.Loger;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备管理类 可存储所有的设备，分离设备
 */
public class DeviceProvider {

	private AdvancedDevice currentDevice;
	private boolean mEditMode;
	private List<AdvancedDevice> unknownList = new ArrayList<AdvancedDevice>();
	private List<AdvancedDevice> cameraList = new ArrayList<AdvancedDevice>();
	private List<AdvancedDevice> routerList = new ArrayList<AdvancedDevice>();
	private List<AdvancedDevice> nvrList = new ArrayList<AdvancedDevice>();
	private List<AdvancedDevice> deviceList = new ArrayList<AdvancedDevice>();
	/**
	 * Size of the last list passed to setDeviceList, counting devices of every type, unknown ones
	 * included.
	 */
	private int deviceCount;

	public boolean getEditMode() {
		return mEditMode;
	}

	public void setEditMode(boolean enable) {
		mEditMode = enable;
	}

	public AdvancedDevice getCurrentDevice() {
		return currentDevice;
	}

	public void setCurrentDevice(AdvancedDevice softAPDevice) {
		this.currentDevice = softAPDevice;
	}

	/**
	 * Returns the live list, not a copy, which setDeviceList clears and refills in place.
	 */
	public synchronized List<AdvancedDevice> getDeviceList() {
		return deviceList;
	}

	/**
	 * Replaces the combined list reference without touching the per-type lists or deviceCount.
	 */
	public synchronized void setDeviceListTest(List<AdvancedDevice> tmpList) {
		deviceList = tmpList;
	}

	public synchronized List<AdvancedDevice> getCameraList() {
		return cameraList;
	}

	public synchronized List<AdvancedDevice> getUnknownList() {
		return unknownList;
	}

	public synchronized List<AdvancedDevice> getRouterList() {
		return routerList;
	}

	public synchronized List<AdvancedDevice> getNvrList() {
		return nvrList;
	}

	public int getDeviceCount() {
		return deviceCount;
	}

	private static DeviceProvider _self;

	/**
	 * Created lazily on first call; the constructor is private, so this is the only way to obtain
	 * the provider.
	 */
	public static DeviceProvider getInstance() {
		if (_self == null) {
			_self = new DeviceProvider();
		}
		return _self;
	}

	private DeviceProvider() {

	}

	/**
	 * The argument must be a different list object from deviceList, since deviceList is cleared
	 * before the argument is read. NAS and other devices reach the default branch and land in
	 * unknownList, and every device is also appended to deviceList in input order.
	 */
	public synchronized void setDeviceList(List<AdvancedDevice> list) {
		if (deviceList != null) {
			deviceList.clear();
		}
		if (cameraList != null) {
			cameraList.clear();
		}
		if (nvrList != null) {
			nvrList.clear();
		}
		if (routerList != null) {
			routerList.clear();
		}
		if (unknownList != null) {
			unknownList.clear();
		}

		Loger.d("deviceCount = " + list.size());
		deviceCount = list.size();
		for (int i = 0; i < list.size(); i++) {
			AdvancedDevice device = genDevice(list.get(i));

			// Only these three kinds get a service type set here; devices sent to unknownList keep
			// whatever they already carry.
			switch (device.getDeviceType()) {
			case CAMERA_DEVICE:
				device.setServcType(1024);
				cameraList.add(device);
				break;
			case ROUTER_DEVICE:
				device.setServcType(512);
				routerList.add(device);
				break;
			case NVR_DEVICE:
				device.setServcType(4);
				nvrList.add(device);
				break;
			default:
				unknownList.add(device);
				break;
			}
			deviceList.add(device);
		}
	}

	/**
	 * Fills in type and features on the passed object and returns that same object; classification
	 * tries camera, router, NAS, NVR and other in that order, and the first match wins, else
	 * UNKNOWN_DEVICE.
	 */
	public AdvancedDevice genDevice(AdvancedDevice device) {

		// Asks PsdController to refresh the local table when no parameters are loaded yet, before
		// the static table is read.
		if (ParameterizedSupportDeviceHelper.deviceParameters == null) {
			PsdController.newInstance().updateLocalTable(MydlinkApp.getAppContext());
		}
		ParameterizedSupportDeviceHelper.DeviceParameters para = ParameterizedSupportDeviceHelper.deviceParameters;

		String modelString = device.getDeviceModel();
		device.setDeviceModel(modelString);

		String hw_ver = device.get_hw_ver();

		Loger.d("modelString:" + modelString + ",hw_ver:" + hw_ver);

		if (para.isCamera(modelString)) {
			device.setDeviceType(AdvancedDevice.DeviceType.CAMERA_DEVICE);
			
			// A camera must match one of these subtypes; one that matches none is marked
			// UNKNOWN_DEVICE and returned at once with no feature flags set.
			if (para.is_feature_appro_by_model(modelString, hw_ver)) {
				device.set_camera_type(CameraType.APPRO);
			} else if (para.is_feature_nipca_by_model(modelString, hw_ver)) {
				device.set_camera_type(CameraType.NIPCA);
			} else if (para.is_feature_alpha_by_model(modelString, hw_ver)) {
				device.set_camera_type(CameraType.ALPHA);
			}else if (modelString.equals("DCS-940L")) {
				device.set_camera_type(CameraType.DCS940L);
			} else {
				device.setDeviceType(AdvancedDevice.DeviceType.UNKNOWN_DEVICE);
				return device;
			}

			// For NIPCA cameras, 942 parsing is the default when the table enables neither parser;
			// other subtypes have both off.
			if (device.get_camera_type() == CameraType.NIPCA) {
				device.set_stream_parse_11x(para.is_feature_stream_parse_11x_by_model(modelString));
				device.set_stream_parse_942(para.is_feature_stream_parse_942_by_model(modelString));
				if (!device.is_stream_parse_942() && !device.is_stream_parse_11x()) {
					device.set_stream_parse_942(true);
				}
			} else {
				device.set_stream_parse_11x(false);
				device.set_stream_parse_942(false);
			}
			
			 device.set_stream_parse_940l(para.
			 is_feature_stream_parse_940l_by_model(modelString));

			device.set_MDSchedule(para.is_feature_support_MDSchedule_by_model(modelString));

			device.set_support_email(para.is_feature_support_email_by_model(modelString));

			device.set_sd_recording(para.is_feature_sd_recording_by_model(modelString));

			// These flags are looked up by model and hardware version, unlike the model-only
			// lookups above.
			device.jsonFeatures.ptz = para.is_feature_ptz_by_model(modelString, hw_ver);
			device.jsonFeatures.supportPush = para.is_device_support_push_by_model(modelString, hw_ver);
			device.jsonFeatures.supportWifi = para.is_feature_camera_wifi_by_model(modelString, hw_ver);
			device.jsonFeatures.fullDuplex = para.is_feature_full_duplex_by_model(modelString, hw_ver);
			device.jsonFeatures.nightMode = para.is_feature_ir_by_model(modelString, hw_ver);
			device.jsonFeatures.viewMode = para.is_feature_fisheye_by_model(modelString, hw_ver);
			device.jsonFeatures.speaker = para.is_feature_2wa_by_model(modelString, hw_ver);
			device.jsonFeatures.whiteLight = para.is_feature_wled_by_model(modelString, hw_ver);
			device.jsonFeatures.motionDetection = para.is_feature_md_by_model(modelString, hw_ver);
			device.jsonFeatures.soundDetection = para.is_feature_sd_by_model(modelString, hw_ver);
			device.jsonFeatures.sdPlayback = para.is_feature_sdcard_by_model(modelString, hw_ver);
			device.jsonFeatures.pir = para.is_feature_pir_by_model(modelString, hw_ver);
			device.jsonFeatures.extendMode = para.is_feature_repeater_by_model(modelString, hw_ver);
			device.jsonFeatures.lullaby = para.is_feature_lullaby_by_model(modelString, hw_ver);
			device.jsonFeatures.tempetatureDetection = para.is_feature_lullaby_by_model(modelString, hw_ver);

		} else if (para.isRouter(modelString)) {
			device.setDeviceType(AdvancedDevice.DeviceType.ROUTER_DEVICE);
			// Routers get only these four flags; NAS, NVR and other devices get a type but no
			// flags.
			device.jsonFeatures.basic = para.is_feature_basic_by_model(modelString, hw_ver);
			device.jsonFeatures.wifi2_4g = para.is_feature_wifi_2_4g_by_model(modelString, hw_ver);
			device.jsonFeatures.wifi5g = para.is_feature_wifi_5g_by_model(modelString, hw_ver);
			device.jsonFeatures.internet = para.is_feature_internet_by_model(modelString, hw_ver);

		} else if (para.isNas(modelString)) {
			device.setDeviceType(AdvancedDevice.DeviceType.NAS_DEVICE);
		} else if (para.isNvr(modelString)) {
			device.setDeviceType(AdvancedDevice.DeviceType.NVR_DEVICE);
		} else if (para.isOther(modelString)) {
			device.setDeviceType(AdvancedDevice.DeviceType.OTHER_DEVICE);
		} else {
			device.setDeviceType(AdvancedDevice.DeviceType.UNKNOWN_DEVICE);
		}

		return device;
	}

	// 通过dlinkno查找设备
	public AdvancedDevice getDeviceByDlinkNo(int dlinkNo) {
		// Linear search of the combined list returning the first device with that number, or null
		// when none matches or the list is empty.
		AdvancedDevice d = null;
		List<AdvancedDevice> mydevices = DeviceProvider.getInstance().getDeviceList();
		for (AdvancedDevice device : mydevices) {
			if (device.getMydlinkno() == dlinkNo) {
				d = device;
				break;
			}
		}
		return d;
	}
}
