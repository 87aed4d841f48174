/*
 * Holds a camera's pan and tilt limits, its current pan and tilt, and a list of presets. Each
 * number starts at -1 until a setter stores a value, so a reader can compare with
 * PTZ_INFO_INIT_STATE to see whether it was filled.
 */
package com.drarano.mydlinkbase.entity;

import java.util.ArrayList;
import java.util.List;

public class PtzInfo {

	public static final int PTZ_INFO_INIT_STATE = -1;

	private int panMax = PTZ_INFO_INIT_STATE;

	private int panMin = PTZ_INFO_INIT_STATE;

	private int tiltMax = PTZ_INFO_INIT_STATE;

	private int tiltMin = PTZ_INFO_INIT_STATE;

	private int pan = PTZ_INFO_INIT_STATE;

	private int tilt = PTZ_INFO_INIT_STATE;
	
	private List<PtzPreset> presets = new ArrayList<PtzPreset>();

	public int getPanMax() {
		return panMax;
	}

	public void setPanMax(int panMax) {
		this.panMax = panMax;
	}

	public int getPanMin() {
		return panMin;
	}

	public void setPanMin(int panMin) {
		this.panMin = panMin;
	}

	public int getTiltMax() {
		return tiltMax;
	}

	public void setTiltMax(int tiltMax) {
		this.tiltMax = tiltMax;
	}

	public int getTiltMin() {
		return tiltMin;
	}

	public void setTiltMin(int tiltMin) {
		this.tiltMin = tiltMin;
	}

	public int getPan() {
		return pan;
	}

	public void setPan(int pan) {
		this.pan = pan;
	}

	public int getTilt() {
		return tilt;
	}

	public void setTilt(int tilt) {
		this.tilt = tilt;
	}

	/**
	 * Returns the live list; callers add presets to it directly, and clearPresets empties this
	 * same list.
	 */
	public List<PtzPreset> getPresets() {
		return presets;
	}
	
	public void clearPresets(){
		presets.clear();
	}

}
