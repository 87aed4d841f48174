/*
 * Keeps one shared map from device MAC to CameraController. genCameraControllers rebuilds the map
 * from DeviceProvider's device list, and addCameraController adds single entries. Lookups by MAC
 * return null when no controller exists.
 */
package com.drarano.mydlinkbase.entity;

import android.content.Context;
import android.text.TextUtils;

import com.drarano.mydlinkbase.controller.CameraController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CameraControllerProvider {
	private static CameraControllerProvider mInstance;
	private Map<String, CameraController> controllers = new HashMap<String, CameraController>();

	private CameraControllerProvider() {
	}

	public static CameraControllerProvider getInstance() {
		if (mInstance == null) {
			mInstance = new CameraControllerProvider();
		}

		return mInstance;
	}

	public void genCameraControllers(Context ctx) {
		// Clearing first drops controllers for devices no longer listed. Each rebuild creates
		// fresh controller objects.
		controllers.clear();
		List<AdvancedDevice> devList = DeviceProvider.getInstance()
				.getDeviceList();
		for (AdvancedDevice device : devList) {
			// Only camera devices get a controller; devices of any other or unset type are
			// skipped.
			if (AdvancedDevice.DeviceType.CAMERA_DEVICE == device
					.getDeviceType()) {
				CameraController controller = new CameraController(ctx, device);
				// If two devices share a MAC, the later one replaces the earlier entry.
				controllers.put(device.getMac(), controller);
			}
		}
	}

	public CameraController getCameraControllerByMac(String mydlinkMac) {
		return controllers.get(mydlinkMac);
	}
	
	public void addCameraController(String mydlinkMac, CameraController controller) {
		// Ignores an empty or null MAC and a null controller; a valid entry replaces any existing
		// one.
		if (!TextUtils.isEmpty(mydlinkMac) && controller != null) {
			controllers.put(mydlinkMac, controller);
		}
	}
}
