/*
 * Holds one camera's SD-card recording settings (time window, seven repeat-day flags, motion and
 * continuous mode strings, two enable flags) and renders them as a CGI query string. Setters fill
 * the fields, usually one setDay call per selected day, and toGetCgiString then reads them all, so
 * the mode and time strings need to be set first. copy and equals let a caller keep a snapshot and
 * compare it after edits.
 */
package com.drarano.mydlinkbase.entity;

import android.annotation.SuppressLint;

import java.util.Arrays;

public class CameraSettingsSDRecord {
	
	private static final String RECORDENABLE = "recordEnable";
	
	private boolean mSDRecordEnabled = false;
	private String mStartHour = null;
	private String mStartMin = null;
	private String mEndHour = null;
	private String mEndMin = null;
	/**
	 * Index 0 is Sunday through 6 for Saturday, as setDay maps them; a slot holding 1 means the
	 * schedule repeats that day.
	 */
	private byte[] mRepeatDays = new byte[7];
	private String mByMotion = null;
	private String mContinuous = null;
	private boolean mScheduleEnable;
	
	public String getByMotion() {
		return mByMotion;
	}

	public void setByMotion(String mByMotion) {
		this.mByMotion = mByMotion;
	}

	public String getContinuous() {
		return mContinuous;
	}

	public void setContinuous(String mContinuous) {
		this.mContinuous = mContinuous;
	}
	
	public boolean getScheduleEnable(){
		return mScheduleEnable;
	}
	
	public void setScheduleEnable(boolean enable){
		mScheduleEnable = enable;
	}

	public void setSDRecordEnabled(boolean enabled){
		mSDRecordEnabled = enabled;
	}
	
	public boolean isSDRecordEnabled(){
		return mSDRecordEnabled;
	}
	
	/**
	 * Stores the given array itself, not a copy, so later writes through either reference are
	 * shared.
	 */
	public void setDays(byte[] days){
		mRepeatDays = days;
	}
	
	/**
	 * Marks one day from its digit string "0" to "6"; any other string is ignored, and a marked
	 * day is never cleared here.
	 */
	public void setDay(String item){
		if("0".equals(item)){
			//周日
			mRepeatDays[0] = 1;
		}else if("1".equals(item)){
			//周一
			mRepeatDays[1] = 1;
		}else if("2".equals(item)){
			//周二
			mRepeatDays[2] = 1;
		}else if("3".equals(item)){
			//周三
			mRepeatDays[3] = 1;
		}else if("4".equals(item)){
			//周四
			mRepeatDays[4] = 1;
		}else if("5".equals(item)){
			//周五
			mRepeatDays[5] = 1;
		}else if("6".equals(item)){
			//周六
			mRepeatDays[6] = 1;
		}
	}
	
	/**
	 * mByMotion must be non-null because it is compared directly; the result always ends with
	 * recordEnable and no trailing ampersand, so byMotion "1" with recording on gives
	 * "byMotion=1&recordEnable=1".
	 */
	public String toGetCgiString(){
		StringBuffer sb = new StringBuffer();
		String base = "item0";
		int size = 0;
		//when recording by motion only byMotion is sent, otherwise the schedule and its items are sent too
		if (mByMotion.equals("1")) {
			sb.append("byMotion").append("=").append(mByMotion).append("&");
		} else {
			sb.append("byMotion").append("=").append(mByMotion).append("&");
			sb.append("continuous").append("=").append(mContinuous).append("&");
			sb.append("schedule").append("=").append(mScheduleEnable?"1":"0").append("&");
			try {
				// Joining hour and minute strings gives an HHMM number, so "22"+"00" becomes 2200
				// and "06"+"00" becomes 600; if either fails to parse, the catch swallows it and
				// no item or itemSize fields are sent.
				int start = Integer.parseInt(mStartHour + mStartMin);
				int end = Integer.parseInt(mEndHour + mEndMin);
				for (int i = 0; i < mRepeatDays.length; i++) {
					if (mRepeatDays[i] != 1) {
						continue;
					}
					size++;
					sb.append(base + size + "=" + i + "," + mStartHour+","+ mStartMin);
					// An end not later than the start means the window crosses midnight, so the
					// end day is the next one, wrapping Saturday to Sunday: 22:00 to 06:00 on day
					// 6 gives "item1=6,22,00,0,06,00".
					if (start >= end) {
						sb.append("," + ((i + 1) % 7) + ","+ mEndHour + "," + mEndMin);
					} else {
						sb.append("," + i + "," + mEndHour + "," + mEndMin);
					}
					sb.append("&");
				}
				sb.append("itemSize=" + size);
				sb.append("&");
			} catch (Exception e) {

			}
		}
		sb.append(RECORDENABLE).append("=").append(mSDRecordEnabled ? "1" : "0");
		return sb.toString();
	}
	
	public byte[] getDay(){
		return mRepeatDays;
	}
	
	public void setStartHour(String startHour){
		mStartHour = startHour;
	}
	
	public String getStartHour(){
		return mStartHour;
	}
	
	public void setEndHour(String endHour){
		mEndHour = endHour;
	}
	
	public String getEndHour(){
		return mEndHour;
	}
	
	public void setStartMin(String startMin){
		mStartMin = startMin;
	}
	
	public String getStartMin(){
		return mStartMin;
	}
	
	public void setEndMin(String endMin){
		mEndMin = endMin;
	}
	
	public String getEndMin(){
		return mEndMin;
	}
	
	public String toTimeString(){
		return mStartHour+":"+mStartMin + "-"+ mEndHour+":"+mEndMin;
	}
	
	/**
	 * The day array is copied so later edits to the copy leave this record's days unchanged.
	 */
	@SuppressLint("NewApi")
	public CameraSettingsSDRecord copy(){
		CameraSettingsSDRecord copy = new CameraSettingsSDRecord();
		copy.setSDRecordEnabled(this.mSDRecordEnabled);
		copy.setByMotion(mByMotion);
		copy.setContinuous(mContinuous);
		copy.setScheduleEnable(mScheduleEnable);
		copy.setDays(Arrays.copyOf(this.mRepeatDays, mRepeatDays.length));
		copy.setStartHour(this.mStartHour);
		copy.setEndHour(this.mEndHour);
		copy.setStartMin(this.mStartMin);
		copy.setEndMin(this.mEndMin);
		return copy;
	}

	@Override
	public boolean equals(Object o) {
		CameraSettingsSDRecord other = (CameraSettingsSDRecord)o;
		return ((this.mSDRecordEnabled == other.isSDRecordEnabled()) 
				&& Arrays.equals(mRepeatDays, other.getDay())
				&& this.mStartHour.equals(other.getStartHour())
				&& this.mEndHour.equals(other.getEndHour())
				&& this.mStartMin.equals(other.getStartMin())
				&& this.mEndMin.equals(other.getEndMin())
				&& this.mByMotion.equals(other.getByMotion())
				&& this.mContinuous.equals(other.getContinuous())
				&& this.mScheduleEnable == other.getScheduleEnable()
				);
	}


	
}
