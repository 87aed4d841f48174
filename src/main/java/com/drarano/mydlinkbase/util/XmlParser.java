/*
 * Reads camera setting XML from a stream into entity objects with a SAX parser. Each public method
 * makes a new factory, turns off external entities, runs a fresh handler over the whole stream and
 * returns what that handler built. A null stream or any exception gives null.
 */
package com.drarano.mydlinkbase.util;

import com.drarano.mydlinkbase.entity.CameraSettingEmail;
import com.drarano.mydlinkbase.entity.CameraSettingsSDRecord;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class XmlParser {

	public static CameraSettingEmail parseEmail(InputStream inputStream) {
		if (inputStream == null)
			return null;
		try {
			SAXParserFactory pf = SAXParserFactory.newInstance();
			disableExternalEntities(pf);
			SAXParser sp = pf.newSAXParser();
			EmailHandler handler = new EmailHandler();
			sp.parse(inputStream, handler);
			// The handler collects fields while the parse runs, and its result is read only after
			// parse returns.
			return handler.getEmailHandler();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static CameraSettingsSDRecord parseSDRecord(InputStream inputStream) {
		if (inputStream == null)
			return null;
		try {
			SAXParserFactory pf = SAXParserFactory.newInstance();
			disableExternalEntities(pf);
			SAXParser sp = pf.newSAXParser();
			SDRecordHandler handler = new SDRecordHandler();
			sp.parse(inputStream, handler);
			// If an exception is thrown here, the method returns null without printing anything,
			// unlike parseEmail.
			return handler.getRecord();
		} catch (Exception e) {

		}
		return null;
	}

	// Keeps the parser from resolving external entities; parsing goes on if a feature is unsupported.
	private static void disableExternalEntities(SAXParserFactory pf) {
		try {
			pf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			pf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			// feature not supported by this parser
		}
	}

}
