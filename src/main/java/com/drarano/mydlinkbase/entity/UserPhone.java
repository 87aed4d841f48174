/*
 * Shared holder for the screen density in dpi. The private constructor forces access through
 * getUserPhone, which creates the instance on first use.
 */
package com.drarano.mydlinkbase.entity;

public class UserPhone {

	private static UserPhone userPhone = null;
	/**
	 * Stays 0 until setDensityDpi is called.
	 */
	private int densityDpi;

	private UserPhone() {
	}

	public static UserPhone getUserPhone() {
		if (userPhone == null) {
			userPhone = new UserPhone();
		}
		return userPhone;
	}

	public int getDensityDpi() {
		return densityDpi;
	}

	public void setDensityDpi(int densityDpi) {
		this.densityDpi = densityDpi;
	}
	
	

}
