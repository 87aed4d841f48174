/*
 * Finds device icons and manages one PNG image per device on external storage. getDeviceThumbnail
 * first looks for an icon file, named by the parameterized device helper, in the cache's icon
 * folder. Failing that, it looks up a bundled drawable by exact model name for cameras, NAS, NVR
 * and routers, and otherwise gives the unknown icon. The other methods share getFile's path,
 * storage root plus MAC plus ".png", and act only while media is mounted.
 */
package com.drarano.mydlink.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Environment;

import com.drarano.mydlink.R;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;
import com.drarano.mydlinkbase.util.Loger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DeviceImg {
	public static Drawable getDeviceThumbnail(AdvancedDevice device, Context ctx) {
		String iconfile = null;
		String model = null;
		ParameterizedSupportDeviceHelper.DeviceParameters deviceInfo = null;
		try {
			deviceInfo = ParameterizedSupportDeviceHelper.deviceParameters;
			model = device.getDeviceModel();
			iconfile = deviceInfo.getIconUrl(model,device.get_hw_ver());
			// Keeps the part from the last slash on, slash included, so "a/b/x.png" gives
			// "/x.png". If getIconUrl returns null, the NullPointerException is caught and
			// iconfile stays null.
			iconfile= iconfile.substring(iconfile.lastIndexOf("/"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// A null name means the lookup failed, so the generic unknown icon is returned.
		if (iconfile == null) {
			return ctx.getResources().getDrawable(R.drawable.device_unknown);
		} else {
			File f = new File(ctx.getCacheDir() + "/icon/" + iconfile);
			if (f.exists()) {
				Drawable drawable;
				drawable = Drawable.createFromPath(f.toString());
				return drawable;
			} else {
				String filePath = Environment.getExternalStorageDirectory().toString() + "/myDlink/";
				if(deviceInfo.isCamera(model) || deviceInfo.isNas(model) || deviceInfo.isNvr(model)){
					// This array and modelNameResult are parallel, 20 entries each: index i maps a
					// model to its drawable. Some models share an image, for example "DCS-1100"
					// and "DCS-1100L" both map to dcs_1100l.
					String[] modelNameInput = { "DCS-1100L", "DCS-1130L", "DCS-2132L", "DCS-2310L", "DCS-5211L", "DCS-5222L",
							"DCS-5230L", "DCS-6010L", "DCS-7010L", "DCS-930L", "DCS-932L", "DCS-940L", "DCS-942L", "DCS-1100",
							"DCS-1130", "DCS-5230", "DCS-933L", "DNR-322L", "DSM-350","DCS-2332L"};
					int res = R.drawable.device_unknown;
					int[] modelNameResult = { R.drawable.dcs_1100l, R.drawable.dcs_1130l, R.drawable.dcs_2132l,
							R.drawable.dcs_2310l, R.drawable.dcs_5211l, R.drawable.dcs_5222l, R.drawable.dcs_5230l,
							R.drawable.dcs_6010l, R.drawable.dcs_7010l, R.drawable.dcs_930l, R.drawable.dcs_932l,
							R.drawable.dcs_940l, R.drawable.dcs_942l, R.drawable.dcs_1100l, R.drawable.dcs_1130l,
							R.drawable.dcs_5230l, R.drawable.dcs_932l, R.drawable.dnr_322l, R.drawable.dsm_350,R.drawable.dcs_2310l};
					for (int i = 0; i < modelNameResult.length; i++) {
						// The match is exact and case-sensitive; a model with no entry keeps
						// device_unknown.
						if (model.equals(modelNameInput[i])) {
							res = modelNameResult[i];
							break;
						}
					}
					return ctx.getResources().getDrawable(res);
				} else if(deviceInfo.isRouter(model)) {
					// Parallel to the router result array, 15 entries each; for example "DIR-626L"
					// at index 12 maps to dir_636l.
					String[] modelNameInput = { "DIR-600LW", "DIR-600L", "DIR-605LW", "DIR-605L", "DIR-615L", "DIR-619L",
							"DIR-636L", "DIR-826L", "DIR-865L", "DIR-900L", "DIR-905L","DIR-919L","DIR-626L",
							"DIR-836L", "DIR-845L"};
					int res = R.drawable.device_unknown;
					int[] modelNameResult = { R.drawable.dir_600l_w, R.drawable.dir_600l, R.drawable.dir_605l_w,
							R.drawable.dir_605l, R.drawable.dir_615l, R.drawable.dir_619l, R.drawable.dir_636l,
							R.drawable.dir_826l, R.drawable.dir_865l, R.drawable.dir_900l, R.drawable.dir_905l, R.drawable.dir_919l,
							R.drawable.dir_636l,R.drawable.dir_826l, R.drawable.dir_826l};
					for (int i = 0; i < modelNameResult.length; i++) {
						if (model.equals(modelNameInput[i])) {
							res = modelNameResult[i];
							break;
						}
					}
					Loger.v("model " + model + " using icon in resource.");
					return ctx.getResources().getDrawable(res);
				} else
					return ctx.getResources().getDrawable(R.drawable.device_unknown);
			}
		}
	}

	/**
	 * Returns null when storage is not mounted or no image was saved for this device's MAC.
	 */
	public static Bitmap getBitmapFromSD(AdvancedDevice device) {
		Bitmap bmp = null;
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {

			File sdCardDir = Environment.getExternalStorageDirectory();
			File sdFile = getFile(device, sdCardDir);
			if (sdFile.exists()) {
				bmp = BitmapFactory.decodeFile(sdFile.toString());
			}
		}
		return bmp;
	}

	private static File getFile(AdvancedDevice device, File sdCardDir) {
		// Naming by MAC keeps one image per device, directly in the storage root.
		File sdFile = new File(sdCardDir + "/" + device.getMac() + ".png");
		return sdFile;
	}

	public static void deleteBitmapfromSD(AdvancedDevice device) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			File sdFile = getFile(device, sdCardDir);
			if (sdFile.exists()) {
				sdFile.delete();
			}
		}
	}

	public static void saveMyBitmap(AdvancedDevice device, Bitmap mBitmap) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			File sdCardDir = Environment.getExternalStorageDirectory();
			File f = getFile(device, sdCardDir);
			try {
				// createNewFile does nothing if the file exists, and FileOutputStream truncates
				// it, so a saved image is always overwritten. PNG is lossless, so the quality
				// value 100 has no effect.
				f.createNewFile();
				FileOutputStream fOut = null;
				fOut = new FileOutputStream(f);
				mBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
				fOut.flush();
				fOut.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
