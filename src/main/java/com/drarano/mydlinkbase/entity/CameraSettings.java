/*
 * Shared holder, reached through Instance(), for an Android Bundle and a cancel flag that separate
 * parts of the app set and read. They start as null and false until a setter runs.
 */
package com.drarano.mydlinkbase.entity;

import android.os.Bundle;

public class CameraSettings {
	private static CameraSettings _self;
	private Bundle bundle;
	private boolean cancelFlag;

	public Bundle getBundle() {
		return bundle;
	}

	public void setBundle(Bundle bundle) {
		this.bundle = bundle;
	}

	public static CameraSettings Instance() {
		if (_self == null) {
			_self = new CameraSettings();
		}
		return _self;
	}

	public boolean isCancelFlag() {
		return cancelFlag;
	}

	public void setCancelFlag(boolean cancelFlag) {
		this.cancelFlag = cancelFlag;
	}

}
