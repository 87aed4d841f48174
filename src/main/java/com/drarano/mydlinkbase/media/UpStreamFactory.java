/*
 * Picks the upload stream for a camera: APPRO or ALPHA cameras, or those where is_stream_parse_942
 * holds, get a DgtalkieUpStream; any other camera yields null, so callers must check.
 */
package com.drarano.mydlinkbase.media;

import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.parameterized.CameraType;

public class UpStreamFactory {

	public static UpStream getUpStream(AdvancedDevice camera) {
		UpStream upstream = null;
		if (camera.get_camera_type() == CameraType.APPRO || camera.is_stream_parse_942() || camera.get_camera_type() == CameraType.ALPHA) {
			upstream = new DgtalkieUpStream();
		}
		return upstream;
	}

}
