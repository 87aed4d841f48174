/*
 * SAX handler that fills a CameraSettingsSDRecord from an SD recording settings XML document; read
 * the result with getRecord after parsing. Two flags mark which section is open: isRecordEnable
 * from <record> until <recordingType>, and isScheduleEnable from <schedule> until <profileName>.
 * An <enable> value of 1 or 0 therefore sets the SD-record flag or the schedule flag depending on
 * where it appears. Other tracked elements copy their text straight across, and item01 to item07
 * are split into schedule times.
 */
package com.drarano.mydlinkbase.util;

import android.text.TextUtils;

import com.drarano.mydlinkbase.entity.CameraSettingsSDRecord;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SDRecordHandler extends DefaultHandler {

	/**
	 * Created fresh at each <record> start; a tracked element reached before any <record> would
	 * hit null.
	 */
	private CameraSettingsSDRecord mRecord = null;
	private String mCurElement = null;
	private static final String START_ELEMENT_MAIL = "record";
	private static final String ENABLED = "enable";
	private static final String SCHEDULE = "schedule";
	private boolean isRecordEnable;
	private boolean isScheduleEnable;
	private static final String CONTINUOUS = "continuous";
	private static final String BYMOTION = "byMotion";
	private static final String item01 = "item01";
	private static final String item02 = "item02";
	private static final String item03 = "item03";
	private static final String item04 = "item04";
	private static final String item05 = "item05";
	private static final String item06 = "item06";
	private static final String item07 = "item07";

	public CameraSettingsSDRecord getRecord() {
		return mRecord;
	}

	@Override
	public void startDocument() throws SAXException {

	}

	@Override
	public void endDocument() throws SAXException {
		mCurElement = null;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		if (START_ELEMENT_MAIL.equals(qName)) {
			mRecord = new CameraSettingsSDRecord();
			isRecordEnable = true;
		}	
		
		if ("recordingType".equals(qName)) {
			isRecordEnable = false;
		}
		if(SCHEDULE.equals(qName)){
			isScheduleEnable = true;
		}
		if("profileName".equals(qName)){
			isScheduleEnable = false;
		}
		// Only the innermost open element is tracked; endElement clears it, so whitespace between
		// tags matches no case.
		mCurElement = qName;
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		mCurElement = null;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Each characters call is treated as the element's complete value.
		String value = new String(ch, start, length);
		// An <enable> seen while both flags are set updates both fields; values other than "1" and
		// "0" change nothing.
		if (ENABLED.equals(mCurElement)) {
			if(isRecordEnable){
				if ("1".equals(value)) {
					mRecord.setSDRecordEnabled(true);
				} else if ("0".equals(value)) {
					mRecord.setSDRecordEnabled(false);
				}
			}
			if (isScheduleEnable) {
				if ("1".equals(value)) {
					mRecord.setScheduleEnable(true);
				} else if ("0".equals(value)) {
					mRecord.setScheduleEnable(false);
				}
			}
		} else if (item01.equals(mCurElement) || item02.equals(mCurElement)
				|| item03.equals(mCurElement) || item04.equals(mCurElement)
				|| item05.equals(mCurElement) || item06.equals(mCurElement)
				|| item07.equals(mCurElement)) {
			// All seven items write the same fields, so the last item parsed wins.
			parseScheduleTime(value);
		} else if (BYMOTION.equals(mCurElement)) {
			mRecord.setByMotion(value);
		} else if (CONTINUOUS.equals(mCurElement)) {
			mRecord.setContinuous(value);
		} 
	}

	/**
	 * Expects at least six comma-separated fields: 0 day, 1 start hour, 2 start minute, 4 end hour
	 * and 5 end minute, with field 3 unused. Example: "2,08,30,x,18,00" gives day 2, start 08:30
	 * and end 18:00. With fewer fields the out-of-range index is caught and printed, and fields
	 * set before it keep their new values.
	 */
	private void parseScheduleTime(String value) {
		if (!TextUtils.isEmpty(value)) {
			try {
				String[] result = value.split(",");
				mRecord.setStartHour(result[1]);
				mRecord.setEndHour(result[4]);
				mRecord.setStartMin(result[2]);
				mRecord.setEndMin(result[5]);
				mRecord.setDay(result[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
