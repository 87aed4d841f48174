/*
 * Maps an integer camera type code to a new parser for that camera family, logging the code first.
 * Any code other than the three constants yields null, so callers must check the result.
 */
package com.drarano.mydlink.mjpeg;

import android.util.Log;

public class StreamParserFactory {
	public static final int				DCS_S9					= 0xD001;
	public static final int				DCS_S1X					= 0xD002;
	public static final int				DCS_S940L				= 0xD003;

	public static IStreamParser getStreamParser(int parserType) {
		IStreamParser streamParser = null;
		
		Log.d("StreamParserFactory", ""+parserType);

		switch (parserType) {
			case DCS_S9:
				streamParser = new DlinkS9Parser();
				break;
			case DCS_S1X:
				streamParser = new DlinkS10Parser();
				break;
			case DCS_S940L:
				streamParser = new DlinkS940LParser();
				break;
			default:
				break;
		}
		
		return streamParser;
	}	 
}
