/*
 * Saves a bitmap as a JPEG at quality 100 through BitmapUtility and maps its numeric result to the
 * player's AppEnum outcome. Any code other than 1, -1 or -2 counts as a failed snapshot.
 */
package com.drarano.mydlinkbase.util;

import android.graphics.Bitmap;

import com.drarano.mydlink.util.BitmapUtility;
import com.drarano.mydlinkbase.entity.AppEnum;

import java.io.File;

/** Snapshot saving with its outcome as the player reports it. */
public class BitmapUtils {

	public static AppEnum saveBitmapToSDcard(Bitmap bitmap, File file) {
		switch (BitmapUtility.saveBitmapToSDcard(bitmap, file, Bitmap.CompressFormat.JPEG, 100)) {
		case 1:
			return AppEnum.SNAPSHOT_SUCCESS;
		case -1:
			return AppEnum.NOSDCARD;
		case -2:
			return AppEnum.SDCARD_FULL;
		default:
			return AppEnum.SNAPSHOT_FAIL;
		}
	}
}
