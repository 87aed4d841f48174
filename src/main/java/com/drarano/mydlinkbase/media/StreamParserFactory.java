package com.drarano.mydlinkbase.media;

/** Audio parsers by stream type: 4097 the 940L u-law stream, the others the 40-byte-header ACAS stream. */
public class StreamParserFactory {

	public static StreamParser getStreamParser(int type) {
		return type == 4097 ? new DlinkULAW_940Parser() : new DlinkPCMParser();
	}
}
