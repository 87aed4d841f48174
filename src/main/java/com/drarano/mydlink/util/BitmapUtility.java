/*
 * Scales bitmaps to fit a target box and writes image bytes to external storage. Both scaling
 * methods scale uniformly by the smaller of the width and height ratios so the image fits, then
 * offset along the other axis to centre it. Both save methods open the output file first, then
 * check for image data and free space, delete the file on any failure, and return an int status
 * code.
 */
package com.drarano.mydlink.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtility {
	/**
	 * Returns null unless all four sizes are positive. Example: a 200x100 target and a 400x400
	 * source give sx 0.5 and sy 0.25, so the scale is 0.25 and the 100-pixel-wide result is
	 * shifted right by (200 - 100) / 2 = 50.
	 */
	public static Matrix getScaledMatrix(int targetWidth, int targetHeight, int sw, int sh) {
		Matrix matrix = null;
		if (targetWidth > 0 && targetHeight > 0 && sw > 0 && sh > 0) {
			matrix = new Matrix();

			float sx = (float) targetWidth / (float) sw;
			float sy = (float) targetHeight / (float) sh;

			// 取較小的縮放倍數並置中
			if (sx > sy) {
				matrix.postScale(sy, sy);
				matrix.postTranslate((targetWidth - (sw * sy)) / 2, 0);
			} else {
				matrix.postScale(sx, sx);
				matrix.postTranslate(0, (targetHeight - (sh * sx)) / 2);
			}
		}
		return matrix;
	}

	/**
	 * 縮放Bitmap
	 */
	public static Bitmap zoomBitmap(Bitmap bitmap, int targetWidth, int targetHeight) {
		Bitmap resizedBitmap = null;
		if (bitmap != null && targetWidth > 0 && targetHeight > 0) {
			Matrix m = new Matrix();
			int sw = bitmap.getWidth();
			int sh = bitmap.getHeight();
			float sx = (float) targetWidth / (float) sw;
			float sy = (float) targetHeight / (float) sh;

			// 取較小的縮放倍數並置中
			if (sx > sy) {
				m.postScale(sy, sy);
				m.postTranslate((targetWidth - (sw * sy)) / 2, 0);
			} else {
				m.postScale(sx, sx);
				m.postTranslate(0, (targetHeight - (sh * sx)) / 2);
			}
			// The result is the source with the matrix applied, so its size is the source scaled
			// by the smaller ratio and fits inside the target box. A null bitmap or a non-positive
			// target size gives null.
			resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
		}
		return resizedBitmap;
	}

	/**
	 * Returns 1 on success, -1 if external storage is not mounted writable, -2 if the compressed
	 * image exceeds free space, -3 for a null bitmap and -4 on an IOException.
	 */
	public static int saveBitmapToSDcard(Bitmap targetBitmap, File saveFile, Bitmap.CompressFormat format, int quality) {
		int statusCode = 1;
		String sdcardState = Environment.getExternalStorageState();
		Log.d("sdcardState", sdcardState);

		// 確認可寫入SD卡
		if (sdcardState.equals(Environment.MEDIA_MOUNTED) && !sdcardState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			try {
				File file = saveFile.getParentFile();
				if (!file.exists())
					file.mkdirs();
				// Opening the stream creates or truncates the file before the checks below, so
				// every failure path deletes it.
				FileOutputStream fout = new FileOutputStream(saveFile);
				if (targetBitmap != null) {
					ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
					if (quality < 0)
						quality = 0;
					else if (quality > 100)
						quality = 100;

					// Compressing into memory first gives the exact byte count to compare with
					// free space before anything is written.
					targetBitmap.compress(format, quality, bytearrayoutputstream);
					byte[] byteArray = bytearrayoutputstream.toByteArray();

					// 確認SD卡儲存空間是否已滿
					StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().toString());
					// Free space in bytes is available blocks times block size, cast to long so
					// the product cannot overflow int.
					long sdFreeMB = ((long) statfs.getAvailableBlocks() * (long) statfs.getBlockSize());
					if (byteArray.length > sdFreeMB) {
						statusCode = -2;
						Log.d("sdcard", sdFreeMB + "");
						// File已建立,但圖檔過大,SD卡可用空間不足,因此砍掉該File
						if (saveFile.exists())
							saveFile.delete();
					} else {
						fout.write(byteArray);
						bytearrayoutputstream.close();

						fout.flush();
						fout.close();
					}
				} else {
					statusCode = -3;
					// 沒圖...
					if (saveFile.exists())
						saveFile.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();

				statusCode = -4;
				if (saveFile.exists())
					saveFile.delete();
			}
		} else
			statusCode = -1;

		return statusCode;
	}

	public static int saveBitmapToSDcard(byte[] targetBitmap, File saveFile) {
		int statusCode = 1;
		String sdcardState = Environment.getExternalStorageState();
		Log.d("sdcardState", sdcardState);

		// 確認可寫入SD卡
		if (sdcardState.equals(Environment.MEDIA_MOUNTED) && !sdcardState.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
			try {
				File file = saveFile.getParentFile();
				if (!file.exists())
					file.mkdirs();
				FileOutputStream fout = new FileOutputStream(saveFile);
				// Uses the same flow and status codes as the Bitmap overload, but writes the bytes
				// as given. An empty array yields -3.
				if (targetBitmap.length > 0) {
					byte[] byteArray = targetBitmap;

					// 確認SD卡儲存空間是否已滿
					StatFs statfs = new StatFs(Environment.getExternalStorageDirectory().toString());
					long sdFreeMB = ((long) statfs.getAvailableBlocks() * (long) statfs.getBlockSize());
					if (byteArray.length > sdFreeMB) {
						statusCode = -2;
						Log.d("sdcard", sdFreeMB + "");
						// File已建立,但圖檔過大,SD卡可用空間不足,因此砍掉該File
						if (saveFile.exists())
							saveFile.delete();
					} else {
						fout.write(byteArray);

						fout.flush();
						fout.close();
					}
				} else {
					statusCode = -3;
					// 沒圖...
					if (saveFile.exists())
						saveFile.delete();
				}
			} catch (IOException e) {
				e.printStackTrace();
				statusCode = -4;
				if (saveFile.exists())
					saveFile.delete();
			}
		} else
			statusCode = -1;

		return statusCode;
	}
}
