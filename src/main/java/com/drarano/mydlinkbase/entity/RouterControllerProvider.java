/*
 * Lazily created singleton mapping a MAC string to its RouterController, so a router's controller
 * can be fetched again later by that MAC.
 */
package com.drarano.mydlinkbase.entity;

import android.text.TextUtils;

import com.drarano.mydlinkbase.controller.RouterController;

import java.util.HashMap;
import java.util.Map;

public class RouterControllerProvider {

	private static RouterControllerProvider mInstance;

	private Map<String, RouterController> controllers = new HashMap<String, RouterController>();

	private RouterControllerProvider() {
	}

	public static RouterControllerProvider getInstance() {
		if (mInstance == null) {
			mInstance = new RouterControllerProvider();
		}
		return mInstance;
	}

	/**
	 * Returns null for a MAC never added.
	 */
	public RouterController getRouterControllerByMac(String mydlinkMac) {
		RouterController result = null;
		result = controllers.get(mydlinkMac);
		return result;
	}

	/**
	 * Ignores a null or empty MAC and a null controller; adding again under the same MAC replaces
	 * the earlier controller.
	 */
	public void addRouterController(String mydlinkMac, RouterController routerController) {
		if (!TextUtils.isEmpty(mydlinkMac) && routerController != null)
			controllers.put(mydlinkMac, routerController);
	}

}
