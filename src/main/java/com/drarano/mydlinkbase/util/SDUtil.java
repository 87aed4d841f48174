/*
 * Value holder for six string SD-card settings with field-by-field equality; callers fill it
 * through setters and compare instances with equals.
 */
package com.drarano.mydlinkbase.util;

import android.text.TextUtils;

public class SDUtil{
	private String mSDEnable93X;
	private String mSDScheduleTimeStart;
	private String mSDScheduleTimeStop;
	private String mSDDB93X;
	private String mSDScheduleMode93X;
	private String mSDScheduleDay93X;
	/**
	 * Uses TextUtils.equals, so two null fields count as equal. obj is cast without a type check,
	 * so a non-SDUtil argument throws ClassCastException and a null argument throws
	 * NullPointerException.
	 */
	public boolean equals(Object obj){
		SDUtil sdInfo = (SDUtil)obj;
		return TextUtils.equals(this.mSDEnable93X, sdInfo.getSDEnable93X()) &&
			   TextUtils.equals(this.mSDDB93X, sdInfo.getSDDB93X()) &&
			   TextUtils.equals(this.mSDScheduleMode93X, sdInfo.getSDScheduleMode93X()) &&
			   TextUtils.equals(this.mSDScheduleDay93X, sdInfo.getSDScheduleDay93X()) &&
			   TextUtils.equals(this.mSDScheduleTimeStart, sdInfo.getSDScheduleTimeStart()) &&
			   TextUtils.equals(this.mSDScheduleTimeStop, sdInfo.getSDScheduleTimeStop());
	}
	
	
	public String getSDEnable93X() {
		return mSDEnable93X;
	}
	public void setSDEnable93X(String mSDEnable93X) {
		this.mSDEnable93X = mSDEnable93X;
	}
	public String getSDDB93X() {
		return mSDDB93X;
	}
	public void setSDDB93X(String mSDDB93X) {
		this.mSDDB93X = mSDDB93X;
	}
	public String getSDScheduleMode93X() {
		return mSDScheduleMode93X;
	}
	public void setSDScheduleMode93X(String mSDScheduleMode93X) {
		this.mSDScheduleMode93X = mSDScheduleMode93X;
	}
	public String getSDScheduleDay93X() {
		return mSDScheduleDay93X;
	}
	public void setSDScheduleDay93X(String mSDScheduleDay93X) {
		this.mSDScheduleDay93X = mSDScheduleDay93X;
	}
	public String getSDScheduleTimeStart() {
		return mSDScheduleTimeStart;
	}
	public void setSDScheduleTimeStart(String mSDScheduleTimeStart) {
		this.mSDScheduleTimeStart = mSDScheduleTimeStart;
	}
	public String getSDScheduleTimeStop() {
		return mSDScheduleTimeStop;
	}
	public void setSDScheduleTimeStop(String mSDScheduleTimeStop) {
		this.mSDScheduleTimeStop = mSDScheduleTimeStop;
	}
}
