/*
 * Plain holder of a camera preset's name and pan/tilt position, filled through setters; pan and
 * tilt are not range-checked.
 */
package com.drarano.mydlinkbase.entity;

/** A named pan/tilt position stored on the camera. */
public class PtzPreset {
	private String presetName;
	private int pan;
	private int tilt;

	public String getPresetName() { return presetName; }
	public void setPresetName(String presetName) { this.presetName = presetName; }
	public int getPan() { return pan; }
	public void setPan(int pan) { this.pan = pan; }
	public int getTilt() { return tilt; }
	public void setTilt(int tilt) { this.tilt = tilt; }
}
