/*
 * Holds one camera's recording settings as plain values: record and schedule flags, a start/end
 * time window kept as strings, seven per-day flags and three mode strings. RecordConfigParser
 * fills it from XML through the setters. equals compares every field. toQueryString turns the
 * enable flags and modes into an ampersand-joined request string; the time window and the days are
 * not part of that string.
 */
package app.camera;

import java.util.Arrays;

public class RecordConfig {

	private String continuousMode;
	private String endHour;
	private String endMinute;
	private String motionMode;
	private boolean recordEnabled = false;
	private boolean scheduleEnabled = false;
	private String soundMode;
	private String startHour = "00";
	private String startMinute = "00";
	/**
	 * One entry for each day index 0 to 6. A value of 1 marks the day active, and 0, the starting
	 * value, marks it inactive.
	 */
	private byte[] weekDays = new byte[7];

	{
		// These defaults make the window span the whole day, 00:00 to 23:59, and set all three
		// modes to "0".
		endHour = "23";
		endMinute = "59";
		motionMode = "0";
		soundMode = "0";
		continuousMode = "0";
	}

	public String getMotionMode() {
		return motionMode;
	}

	public String getSoundMode() {
		return soundMode;
	}

	public String getContinuousMode() {
		return continuousMode;
	}

	/**
	 * Returns the internal array itself, so writes to it change this config.
	 */
	public byte[] getWeekDays() {
		return weekDays;
	}

	public String getEndHour() {
		return endHour;
	}

	public String getEndMinute() {
		return endMinute;
	}

	public boolean isScheduleEnabled() {
		return scheduleEnabled;
	}

	public String getStartHour() {
		return startHour;
	}

	public String getStartMinute() {
		return startMinute;
	}

	public boolean isRecordEnabled() {
		return recordEnabled;
	}

	@Override
	public boolean equals(Object object) {
		// Compares all ten fields. weekDays is compared by content, so two configs with the same
		// active days are equal even when they hold different arrays.
		RecordConfig config2 = (RecordConfig) object;
		boolean flag = (this.recordEnabled == config2.isRecordEnabled());
		flag = flag && (Arrays.equals(this.weekDays, config2.getWeekDays()));
		flag = flag && (this.startHour.equals(config2.getStartHour()));
		flag = flag && (this.endHour.equals(config2.getEndHour()));
		flag = flag && (this.startMinute.equals(config2.getStartMinute()));
		flag = flag && (this.endMinute.equals(config2.getEndMinute()));
		flag = flag && (this.motionMode.equals(config2.getMotionMode()));
		flag = flag && (this.soundMode.equals(config2.getSoundMode()));
		flag = flag && (this.continuousMode.equals(config2.getContinuousMode()));
		flag = flag && (this.scheduleEnabled == config2.isScheduleEnabled());
		return flag;
	}

	public void setMotionMode(String motionMode) {
		this.motionMode = motionMode;
	}

	public void setSoundMode(String soundMode) {
		this.soundMode = soundMode;
	}

	public void setContinuousMode(String continuousMode) {
		this.continuousMode = continuousMode;
	}

	// Marks the day with the given index ("0" to "6") as active
	public void setWeekDay(String day) {
		// Only ever sets a flag to 1, so days accumulate across calls and are never cleared. Any
		// other string, such as "7" or null, changes nothing.
		if ("0".equals(day)) {
			weekDays[0] = 1;
		} else if ("1".equals(day)) {
			weekDays[1] = 1;
		} else if ("2".equals(day)) {
			weekDays[2] = 1;
		} else if ("3".equals(day)) {
			weekDays[3] = 1;
		} else if ("4".equals(day)) {
			weekDays[4] = 1;
		} else if ("5".equals(day)) {
			weekDays[5] = 1;
		} else if ("6".equals(day)) {
			weekDays[6] = 1;
		}
	}

	public void setEndHour(String endHour) {
		this.endHour = endHour;
	}

	public void setEndMinute(String endMinute) {
		this.endMinute = endMinute;
	}

	public void setRecordEnabled(boolean flag) {
		recordEnabled = flag;
	}

	public void setScheduleEnabled(boolean flag) {
		scheduleEnabled = flag;
	}

	public void setStartHour(String startHour) {
		this.startHour = startHour;
	}

	public void setStartMinute(String startMinute) {
		this.startMinute = startMinute;
	}

	public String toQueryString() {
		// With the defaults this yields
		// "byMotion=0&bySound=0&continuous=0&schedule=0&recordEnable=0". The two booleans are
		// written as "1" or "0".
		StringBuffer sbf = new StringBuffer();
		try {
			// byMotion and bySound are left out entirely when their mode is null. continuous,
			// schedule and recordEnable are always written.
			if (motionMode != null) {
				sbf.append("byMotion");
				sbf.append("=");
				sbf.append(motionMode);
				sbf.append("&");
			}
			if (soundMode != null) {
				sbf.append("bySound");
				sbf.append("=");
				sbf.append(soundMode);
				sbf.append("&");
			}
			sbf.append("continuous");
			sbf.append("=");
			sbf.append(continuousMode);
			sbf.append("&");
			sbf.append("schedule");
			sbf.append("=");
			sbf.append(scheduleEnabled ? "1" : "0");
			sbf.append("&");
			sbf.append("recordEnable");
			sbf.append("=");
			sbf.append(recordEnabled ? "1" : "0");
		} catch (Exception e) {
			// If anything throws, the partial string is dropped and an empty string is returned.
			sbf = new StringBuffer();
		}
		return sbf.toString();
	}
}
