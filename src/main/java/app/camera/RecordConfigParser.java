/*
 * Turns an XML record configuration into a RecordConfig as a SAX handler. startElement remembers
 * the current element name, creates a fresh RecordConfig at each record element, and arms flags
 * that route the next enable text to either the record flag or the schedule flag. characters
 * applies text according to the current element, and endElement clears that element. getConfig
 * returns null until a record element has been seen.
 */
package app.camera;

import android.text.TextUtils;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class RecordConfigParser extends DefaultHandler {
	private RecordConfig config = null;
	private String currentElement = null;
	private boolean awaitingRecordEnable;
	private boolean awaitingScheduleEnable;

	private void parseScheduleItem(String itemValue) {
		if (!TextUtils.isEmpty(itemValue)) {
			try {
				// Fields by position: 0 is the day index, 1 the start hour, 2 the start minute, 4
				// the end hour and 5 the end minute; position 3 is not read. For "2,08,30,x,18,45"
				// this sets day 2 and the window 08:30 to 18:45. Each item overwrites the window,
				// so the last item's times win while the day flags accumulate.
				String parts[] = itemValue.split(",");
				config.setStartHour(parts[1]);
				config.setEndHour(parts[4]);
				config.setStartMinute(parts[2]);
				config.setEndMinute(parts[5]);
				config.setWeekDay(parts[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public RecordConfig getConfig() {
		return config;
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		String value = new String(ch, start, length);
		// Each awaiting flag is cleared after its first enable text, so later enable elements
		// cannot overwrite the value. Text other than "1" or "0" leaves the value unchanged but
		// still clears the flag.
		if ("enable".equals(currentElement)) {
			if (awaitingRecordEnable) {
				if ("1".equals(value)) {
					config.setRecordEnabled(true);
				} else if ("0".equals(value)) {
					config.setRecordEnabled(false);
				}
				awaitingRecordEnable = false;
			}
			if (awaitingScheduleEnable) {
				if ("1".equals(value)) {
					config.setScheduleEnabled(true);
				} else if ("0".equals(value)) {
					config.setScheduleEnabled(false);
				}
				awaitingScheduleEnable = false;
			}

		} else if ("item01".equals(currentElement)
				|| "item02".equals(currentElement)
				|| "item03".equals(currentElement)
				|| "item04".equals(currentElement)
				|| "item05".equals(currentElement)
				|| "item06".equals(currentElement)
				|| "item07".equals(currentElement)) {
			parseScheduleItem(value);
		} else if ("byMotion".equals(currentElement)) {
			config.setMotionMode(value);
		} else if ("bySound".equals(currentElement)) {
			config.setSoundMode(value);
		} else if ("continuous".equals(currentElement)) {
			config.setContinuousMode(value);
		}
	}

	@Override
	public void endDocument() {
		currentElement = null;
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		// Clearing here keeps text between elements, such as whitespace, from being applied to the
		// element just closed.
		currentElement = null;
	}

	@Override
	public void startDocument() {
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		if ("record".equals(qName)) {
			config = new RecordConfig();
			awaitingRecordEnable = true;

		}
		// Once recordingType starts, a following enable element no longer counts as the record
		// flag; profileName does the same for the schedule flag.
		if ("recordingType".equals(qName)) {
			awaitingRecordEnable = false;
		}
		if ("schedule".equals(qName)) {
			awaitingScheduleEnable = true;
		}
		if ("profileName".equals(qName)) {
			awaitingScheduleEnable = false;
		}
		currentElement = qName;
	}
}
