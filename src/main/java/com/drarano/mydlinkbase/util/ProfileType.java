/*
 * Defines stream profile names as public string constants; the class has no state or behavior.
 */
package com.drarano.mydlinkbase.util;

public class ProfileType {
	/**
	 * Original
	 */
	public static final String ORIGINAL = "Original";
	/**
	 * Recorded
	 */
	public static final String RECORDED = "Recorded";
	/**
	 * Normal
	 */
	public static final String NORMAL = "Normal";
	/**
	 * Low
	 */
	public static final String LOW = "Low";
	/**
	 * MINIMUM
	 */
	public static final String MINIMUM = "Minimum";
	/**
	 * H.264
	 */
	public static final String H264 = "H.264";

}
