/*
 * Camera families a device can be assigned, with UNKNOWN as the fallback.
 */
package com.drarano.mydlinkbase.parameterized;

public enum CameraType {
	APPRO,
	NIPCA,
	ALPHA,
	DCS940L,
	UNKNOWN

}
