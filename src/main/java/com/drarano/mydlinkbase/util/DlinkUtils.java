/*
 * Static helpers shared by the screens: app identity and build flags, MD5 digests and Base64
 * storage of the remembered password, and input checks for e-mail, Wi-Fi keys and MAC addresses.
 * They also cover lookups in the DCP LAN device list, HTTP downloads into files or bitmaps, and
 * phone and locale queries. Many take their context from MydlinkApp.getAppContext() instead of a
 * parameter. The device-list helpers read DCPDeviceManager's shared list, and the feature checks
 * treat a null ParameterizedSupportDeviceHelper.deviceParameters as no support.
 */
package com.drarano.mydlinkbase.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.text.TextUtils;

import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlinkbase.app.MydlinkApp;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.dcp.DCPDeviceManager;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.WirelessInfo;
import com.drarano.mydlinkbase.media.MediaFrame;
import com.drarano.mydlinkbase.parameterized.ParameterizedSupportDeviceHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import java.util.Locale;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/** Helpers of the older line. */
public class DlinkUtils {

	/**
	 * The two app editions that getAppType tells apart.
	 */
	public enum AppType { Lite, Plus }

	/** True when the app is built debuggable. */
	public static boolean isDebugable(Context context) {
		// A null context counts as not debuggable instead of throwing.
		return context != null && (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static AppType getAppType(Context context) {
		// Decided only by the ending of the package name: a name ending in "plus" is Plus, every
		// other name is Lite. A null context throws.
		return context.getPackageName().endsWith("plus") ? AppType.Plus : AppType.Lite;
	}

	public static String getAppPackageName(Context context) {
		return context.getPackageName();
	}

	/**
	 * Lower-case hex of the MD5 digest of the UTF-8 bytes, two digits per byte, so always 32
	 * characters; %02x keeps leading zeros, so byte 0x0a gives "0a". A missing algorithm surfaces
	 * as IllegalStateException.
	 */
	public static String MD5(String text) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** A saved password as written to the preferences. */
	public static String encString(String text) {
		// Uses NO_WRAP so the value has no line breaks; showString decodes with the same flag, so
		// the two must be changed together.
		return android.util.Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
	}

	/** A saved password as read back from the preferences ("" when not readable). */
	public static String showString(String saved) {
		try {
			// Malformed Base64 makes decode throw IllegalArgumentException, which becomes "" here;
			// only that exception is caught.
			return new String(android.util.Base64.decode(saved, android.util.Base64.NO_WRAP), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}

	/** Account and password saved by a remembered sign-in. */
	public static boolean isCurrentAccountExisted() {
		SharedPreferences prefs = MydlinkApp.getAppContext().getSharedPreferences("dlink", Context.MODE_PRIVATE);
		// Both values must be non-empty, the password after decoding, so a stored password that no
		// longer decodes counts as no remembered account.
		return !TextUtils.isEmpty(prefs.getString("account", "")) && !TextUtils.isEmpty(showString(prefs.getString("password", "")));
	}

	public static boolean isEmailFormatValid(CharSequence email) {
		return email != null && email.toString().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	/** WPA keys are 8 to 63 characters (64 hex digits), WEP keys 5/13 characters or 10/26 hex digits, open networks none. */
	public static boolean verfiyWifiPasswordFormat(AdvancedDevice device, WirelessInfo info, CharSequence password) {
		String key = password == null ? "" : password.toString();
		// The security type is matched by substring after upper-casing, so values like "WPA2PSK"
		// or "wpa/wpa2" take the WPA rule. A null info or security, or a type naming neither WPA
		// nor WEP, accepts every key, even an empty one.
		String security = info == null || info.getSecurity() == null ? "" : info.getSecurity().toUpperCase(Locale.US);
		if (security.contains("WPA")) {
			// A 64-character key passes only when every character is hex, since 64 is outside the
			// 8 to 63 length range.
			return key.length() >= 8 && key.length() <= 63 || key.matches("[0-9a-fA-F]{64}");
		}
		if (security.contains("WEP")) {
			return key.length() == 5 || key.length() == 13 || key.matches("[0-9a-fA-F]{10}|[0-9a-fA-F]{26}");
		}
		return true;
	}

	/** "aabbccddeeff" or "aa-bb-.." as "AA:BB:CC:DD:EE:FF"; null when it is no MAC. */
	public static String formatMacAddress(String mac) {
		// Every non-hex character is stripped first, so any separator or none is accepted;
		// "aa-bb-cc-dd-ee-ff" becomes "AABBCCDDEEFF". A null input gives "" and therefore null.
		String hex = mac == null ? "" : mac.replaceAll("[^0-9a-fA-F]", "").toUpperCase(Locale.US);
		if (hex.length() != 12) {
			return null;
		}
		// Puts a colon after each pair except the last, where the (?!$) lookahead stops it.
		// "AABBCCDDEEFF" gives "AA:BB:CC:DD:EE:FF".
		return hex.replaceAll("(..)(?!$)", "$1:");
	}

	public static String getCurrentConnectionSSID() {
		WifiManager wifi = (WifiManager) MydlinkApp.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		String ssid = wifi == null || wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getSSID();
		// The SSID comes back wrapped in double quotes, which are removed. A missing Wi-Fi service
		// or connection info gives "".
		return ssid == null ? "" : ssid.replace("\"", "");
	}

	/** Whether the device shows the baby-cam status (its feature table says so). */
	public static boolean isStatus(AdvancedDevice device) {
		// Passes the device's model and hardware version to the feature table.
		return ParameterizedSupportDeviceHelper.deviceParameters != null
				&& ParameterizedSupportDeviceHelper.deviceParameters.is_feature_status_by_model(device.getDeviceModel(), device.get_hw_ver());
	}

	/** The LAN device found in soft-AP mode (its feature table allows it), or null. */
	public static DCPDevice getWifiApDevice() {
		// Returns the first match in list order, so when several soft-AP devices are on the LAN
		// only one is returned.
		for (DCPDevice d : DCPDeviceManager.getInstance().getDeviceList()) {
			if (ParameterizedSupportDeviceHelper.deviceParameters != null
					&& ParameterizedSupportDeviceHelper.deviceParameters.is_feature_wifi_ap_by_model(d.getModelName(), d.getHwVersion())) {
				return d;
			}
		}
		return null;
	}

	public static DCPDevice getDCPDeviceInLocalListByMac(String mac) {
		for (DCPDevice d : DCPDeviceManager.getInstance().getDeviceList()) {
			// Case is ignored but separators must match exactly, so "aa:bb:…" and "AA-BB-…"
			// differ. Entries without a MAC are skipped, and a null mac matches nothing.
			if (d.getMac() != null && d.getMac().equalsIgnoreCase(mac)) {
				return d;
			}
		}
		return null;
	}

	public static boolean isDCPDeviceInLocalList(DCPDevice device) {
		// Membership is decided by MAC, not by object identity, so a new DCPDevice object for a
		// listed device also counts.
		return device != null && getDCPDeviceInLocalListByMac(device.getMac()) != null;
	}

	/** The cloud site a device's mydlink URL names: scheme and host of the part after the 8-digit number. */
	public static String getDeviceApiSite(String mydlinkURL) {
		try {
			// The first 8 characters are dropped, and a string of 8 or fewer is used whole. A
			// remainder without an http prefix is read as https, and only the scheme, host and any
			// port are kept, without the path.
			String rest = mydlinkURL.length() > 8 ? mydlinkURL.substring(8) : mydlinkURL;
			URL url = new URL(rest.startsWith("http") ? rest : "https://" + rest);
			return url.getProtocol() + "://" + url.getAuthority();
		} catch (Exception e) {
			return "";
		}
	}

	public static String getStringFromAsset(String name, Context context) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			// The whole asset is read into memory, and the stream is closed even when reading
			// fails.
			return new String(readAll(in), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		// Reads in 8 KB pieces until read returns -1. With a non-empty buffer, read returns at
		// least one byte or -1, so the loop ends only at end of stream.
		for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
		return out.toByteArray();
	}

	public static Bitmap getBitmap(DefaultHttpClient client, String url) {
		try {
			// Any failure, in the request or while reading, gives null, as does data that
			// BitmapFactory cannot decode.
			InputStream in = HttpClientHelper.getStream(client, new HttpGet(url));
			try {
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	/** Fetches url into cacheDir + dir, as name (or the url's file name), on a thread of its own. */
	public static void AsyncDownloadFile(final Context context, final String url, final String dir, final String name) {
		// Returns at once; the caller gets no result, and failures are only printed.
		new Thread() {
			public void run() {
				try {
					// dir is appended to the cache path as plain text, so it must begin with a
					// separator, for example "/icons".
					File folder = new File(context.getCacheDir() + dir);
					folder.mkdirs();
					// Without a name, the text after the last slash is used: a URL ending in
					// "/a/b.png" saves as "b.png".
					String file = name != null ? name : url.substring(url.lastIndexOf('/') + 1);
					saveStream(HttpClientHelper.getStream(HttpClientHelper.getClient(url), new HttpGet(url)), new File(folder, file));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Buffers the whole stream before writing, and closes both streams however it ends.
	 */
	private static void saveStream(InputStream in, File file) throws IOException {
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(readAll(in));
		} finally {
			out.close();
			in.close();
		}
	}

	/** Saves a file of the device (its auth) at filePath; false when it failed. */
	public static boolean download(Device device, String url, String filePath) {
		try {
			saveStream(HttpClientHelper.getStream(HttpClientHelper.getHttpClient(device), new HttpGet(url)), new File(filePath));
			return true;
		} catch (Exception e) {
			// Deletes whatever part was written, so a failed download leaves no partial file at
			// filePath.
			new File(filePath).delete();
			return false;
		}
	}

	/** Whether a clip of that name is already in the playback directory. */
	public static boolean hasDownloaded(String fileName) {
		// Matches only the file name inside getPlaybackDir, which that call also creates if
		// missing.
		return new File(getPlaybackDir(), fileName).exists();
	}

	public static void deleteErrorClip(String path) {
		if (path != null) new File(path).delete();
	}

	public static File getPlaybackDir() {
		// mkdirs runs on every call and does nothing when the folder already exists.
		File dir = new File(MydlinkApp.getAppContext().getExternalFilesDir(Environment.DIRECTORY_MOVIES), "playback");
		dir.mkdirs();
		return dir;
	}

	public static Bitmap loadBitmapFromFile(String path, int width, int height) {
		Bitmap b = BitmapFactory.decodeFile(path);
		// Decodes at full size, then scales to exactly width x height without keeping the aspect
		// ratio. An unreadable file gives null.
		return b == null ? null : Bitmap.createScaledBitmap(b, width, height, true);
	}

	public static Bitmap loadBitmapFromFile(int resId, int width, int height) {
		Bitmap b = BitmapFactory.decodeResource(MydlinkApp.getAppContext().getResources(), resId);
		return b == null ? null : Bitmap.createScaledBitmap(b, width, height, true);
	}

	public static void mediaScan(String uri) {
		// uri must be a full URI string such as a file URI, because it is parsed as is.
		MydlinkApp.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse(uri)));
	}

	public static String getLanguageEnv() {
		Locale l = Locale.getDefault();
		// Language alone, or language and country joined by an underscore: "en" or "en_US".
		return l.getLanguage() + (TextUtils.isEmpty(l.getCountry()) ? "" : "_" + l.getCountry());
	}

	public static String getLocalLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static boolean isInsPackage(Context context, String packageName) {
		try {
			// Flag 0 asks only whether the package exists; NameNotFoundException means it is not
			// installed.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isMarketInstalled(Context context) {
		// True when some installed app can handle a market details link for this package.
		Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		return !context.getPackageManager().queryIntentActivities(market, 0).isEmpty();
	}

	/** Whether one of this app's activities is in front. */
	public static boolean isTopApp(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the front task is requested, and an empty list or a task without a top activity
		// counts as not in front.
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		return !tasks.isEmpty() && tasks.get(0).topActivity != null
				&& context.getPackageName().equals(tasks.get(0).topActivity.getPackageName());
	}

	/** Reads length bytes of a frame's data into the frame, through buffer in pieces of at most size. */
	public static void readDataToVideoBuffer(InputStream in, MediaFrame frame, byte[] buffer, int size, int length) throws IOException {
		// Clears the frame first, so it ends with exactly length bytes, and short reads are simply
		// looped over. For example, length 10000 with size 4096 reads at most 4096, 4096 and then
		// 1808 bytes. End of stream before length bytes throws.
		frame.clean();
		for (int left = length, n; left > 0; left -= n) {
			if ((n = in.read(buffer, 0, Math.min(size, left))) < 0) throw new IOException("end of stream");
			frame.append(buffer, 0, n);
		}
	}

	public static void readDataToAudioBuffer(InputStream in, MediaFrame frame, byte[] buffer, int size, int length) throws IOException {
		// Audio frames are read exactly like video frames.
		readDataToVideoBuffer(in, frame, buffer, size, length);
	}
}
