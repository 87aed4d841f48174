/*
 * Static helpers that hold a few process-wide flags and a key string in static fields. Promotion
 * markers live in the "id_promotion" preferences and certificate durations in "cert_time". Device
 * lookups scan lists cached in a DataManager: "id_getDeviceList" entries map a mydlink id (user
 * agent) to a MAC (session id), and "id_getDeviceInfo" entries are tasks named by mydlink id. The
 * certificate path runs findCertificateToUpdate, then saveCertificate, which writes a file named
 * by the normalized MAC and records the duration; hasCertificate checks for that file. The
 * remaining methods build dialogs, resolve paths and forward calls under other names.
 */
package com.drarano.mydlink.lite20;

import config.LiteConfig;
import app.device.Device.DeviceType;
import app.session.SessionManager;
import dcp.DcpDevice;
import app.dialog.CustomDialog;
import app.host.DataManager;
import app.host.HostActivity;
import app.log.AppLog;
import app.model.Announcement;
import app.model.AppInfo;
import app.model.TaskDetail;
import app.openapi.OpenApiUtils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Declared abstract so it cannot be instantiated directly; every member is static.
 */
public abstract class LiteUtils
{
	/**
	 * Shared by all callers in the process with no locking; written only by setMainFlag.
	 */
	private static boolean mainFlag = false;

	/**
	 * Written by setSecondaryFlag, either directly or through setLocalPageActive.
	 */
	private static boolean secondaryFlag = false;

	/**
	 * Written by setTertiaryFlag, either directly or through setRemoteListActive.
	 */
	private static boolean tertiaryFlag = false;

	/**
	 * Replaced by setEncKey and returned by getEncKey; no other method here reads it, and
	 * encString and decodeString use their own key buffer.
	 */
	private static String encKey = "12345678";

	/**
	 * Set by isLandscape to "Land" when the screen size class is large or extra-large and to
	 * "Port" otherwise; nothing here resets it.
	 */
	private static String orientation = "";

	// device type a certificate update is looked for
	public static int deviceTypeFilter = 59;

	public static boolean getMainFlag()
	{
		return LiteUtils.mainFlag;

	}

	public static boolean getSecondaryFlag()
	{
		return LiteUtils.secondaryFlag;

	}

	public static boolean getTertiaryFlag()
	{
		return LiteUtils.tertiaryFlag;

	}

	/**
	 * Returns true at the first announcement whose name has no true marker in "id_promotion". It
	 * returns false for an empty list or when all are marked. The list is raw, so a
	 * non-Announcement element throws ClassCastException.
	 */
	public static boolean hasUnseenPromotion(final Context context, List promotions)
	{
		for (Iterator it = promotions.iterator(); it.hasNext();)
		{
			Announcement promo = (Announcement) it.next();

			if (!isPromotionShown(context, promo.getName()))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Judges by screen size class, not by rotation: a large or extra-large screen counts as
	 * landscape even when held upright. Any exception, such as one from a null context, is printed
	 * and yields false.
	 */
	public static boolean isLandscape(Context context)
	{
		try
		{
			boolean isWXL = false;
			boolean isBXL = false;
			// The mask keeps only the size bits: a screenLayout of 0x24 (long flag plus size 4)
			// masks to 4, which is SCREENLAYOUT_SIZE_XLARGE.
			isWXL = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
			isBXL = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE;

			// the first call caches the result, later calls reuse it
			if (LiteUtils.orientation != "")
			{
				if (LiteUtils.orientation.equals("Land"))
				{
					if (isWXL)
						return true;
					else if (isBXL)
						return true;
					else
						return true;
				}
				else if (LiteUtils.orientation.equals("Port"))
					return false;
				else if (isWXL || isBXL)
					return true;
				else
					return false;
			}
			else
			{
				// Stores "Port" only when neither large class matched, so the cached label agrees
				// with the value returned just below on this first call.
				if (!isWXL && !isBXL)
					LiteUtils.orientation = "Port";
				else
					LiteUtils.orientation = "Land";

				if (isWXL)
					return true;
				if (isBXL)
					return true;

				return false;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Reads the body with the platform default charset and joins lines without their breaks, so
	 * "a\nb" comes back as "ab". Any failure, including getInputStream throwing for an HTTP error
	 * status, is printed and returns null. The connection is not disconnected here.
	 */
	public static String readResponseBody(HttpURLConnection connection)
	{
		String buffer = null;
		BufferedInputStream in = null;
		try
		{
			StringBuffer stringBuffer = new StringBuffer();
			in = new BufferedInputStream(connection.getInputStream());
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = reader.readLine()) != null)
			{
				stringBuffer.append(line);
			}
			// Assigned only after the whole body is read, so a failure midway still returns null
			// rather than partial text.
			buffer = stringBuffer.toString();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// in stays null when getInputStream fails, so there is nothing to close; closing the
			// buffered stream also closes the connection's stream.
			if (in != null)
			{
				try
				{
					in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}

		return buffer;
	}

	public static void setMainFlag(boolean isMainCamera)
	{
		mainFlag = isMainCamera;
	}

	public static void setEncKey(String key)
	{
		encKey = key;
	}

	public static void setSecondaryFlag(boolean isMainCamera)
	{
		secondaryFlag = isMainCamera;
	}

	/**
	 * Stores true under the name in "id_promotion", the store that isPromotionShown reads, so
	 * hasUnseenPromotion and showPromotions skip that name afterwards; commit writes
	 * synchronously.
	 */
	public static void markPromotionShown(final Context context, final String promotionName)
	{
		SharedPreferences pref = context.getSharedPreferences("id_promotion", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean(promotionName, true);
		edit.commit();
	}

	public static void setTertiaryFlag(boolean isDNRCamera)
	{
		tertiaryFlag = isDNRCamera;
	}

	/**
	 * Turns a string of hex digit pairs back into chars, with each pair becoming one value XORed
	 * with kbuf[j]. Only UnsupportedEncodingException is caught, so a non-hex pair throws
	 * NumberFormatException to the caller.
	 */
	public static String decodeString(String str)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			// Re-reads the chars as Latin-1 bytes decoded as UTF-8, which repairs UTF-8 text that
			// was read as Latin-1: "Ã©" becomes "é".
			str = new String(str.getBytes("ISO-8859-1"), "UTF-8");
			if (!str.matches(""))
				str = encString(str);
			char[] dbuf = str.toCharArray();
			char[] kbuf = "".toCharArray();
			// Steps two chars at a time over at most 512 chars, so the result has at most 256
			// chars.
			for (int i = 0, j = 0; i < 512; i += 2)
			{
				// Decoding ends at the string's end, at a NUL char, or when a final char has no
				// partner.
				if (i >= str.length() || dbuf[i] == 0x00)
					break;
				if (i + 1 >= str.length() || dbuf[i + 1] == 0x00)
					break;

				// A pair such as "4a" parses as hex to 74 before the XOR.
				char c = (char) (Integer.parseInt(String.valueOf(new char[] { dbuf[i], dbuf[i + 1] }), 16) ^ kbuf[j]);
				sb.append(c);
				// Assigns the incremented j modulo 61, so j runs 0, 1, ... 60 and then returns to
				// 0.
				j = ++j % 61;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			AppLog.logStageB("LiteUtils", "showString", "showString exception, msg=");
			AppLog.logStageB("LiteUtils", "showString", e.getMessage());
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * The response data must be a JSON string whose "data" field holds the certificate text; if
	 * parsing fails, the file is still written but empty. The mydlink id must have an entry in
	 * "id_getDeviceInfo", because the duration lookup runs outside any try and a null task throws.
	 */
	public static void saveCertificate(Context context, DataManager dm, OpenApiUtils.ApiResponse response)
	{

		String obj = (String) response.getData();
		String certData = "";
		try
		{
			obj = new JSONObject(obj).getString("data");

			certData = obj;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// The mydlink id is taken from the response's error-message field.
		String myDlinkId = response.getErrorMessage();
		String camMac = LiteUtils.getMacByMydlinkId(dm, myDlinkId);
		// Normalizes the MAC for use as both file name and preference key: "AA:BB:CC:00:11:22"
		// becomes "aabbcc001122".
		camMac = camMac.replace(":", "").toLowerCase();
		String activeStr = String.valueOf(LiteUtils.getDeviceInfoByMydlinkId(dm, myDlinkId).getDuration());
		// An id with no MAC in the device list writes nothing, neither the file nor the duration.
		if (!camMac.equals(""))
		{
			try
			{
				String certPath = getCertDirectory(context);

				String certName = certPath + "/" + camMac + "";

				File cert = new File(certName);
				// The old file is removed first so the new certificate replaces it rather than
				// adding to it.
				if (cert.exists())
				{
					cert.delete();
				}

				cert.createNewFile();

				FileOutputStream stream = new FileOutputStream(cert);
				OutputStreamWriter writer = new OutputStreamWriter(stream);
				writer.append(certData);
				writer.close();
				stream.flush();
				stream.close();

				// Recorded only after the file is written, so a write failure keeps the old
				// duration and findCertificateToUpdate selects the task again next time.
				SharedPreferences pref = context.getSharedPreferences("cert_time", Context.MODE_PRIVATE);
				Editor edit = pref.edit();
				edit.putString(camMac, activeStr);
				edit.commit();

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * True when the file named after the task's normalized MAC exists in the cert directory;
	 * content and age are not checked. Calling getCertDirectory creates the directory if needed.
	 */
	public static boolean hasCertificate(Context context, DataManager dm, TaskDetail task)
	{
		String mac = getMacByMydlinkId(dm, task.getName()).replace(":", "").toLowerCase();
		String certPath = getCertDirectory(context);
		String certName = certPath + "/" + mac + "";
		File cert = new File(certName);
		if (cert.exists())
		{
			return true;
		}

		return false;

	}

	/**
	 * Shows an "id_promotion" dialog for each announcement that is not enabled and not yet marked
	 * shown. Nothing here marks them, so they are offered again on every call until
	 * markPromotionShown runs. The activity must be a HostActivity or the cast throws.
	 */
	public static void showPromotions(Activity activity)
	{
		List dataList = SessionManager.getAnnouncements();
		Log.i("tag", "dataList size=" + dataList.size());
		if (dataList.size() > 0)
		{
			for (Iterator it = dataList.iterator(); it.hasNext();)
			{
				Announcement promo = (Announcement) it.next();
				if (!promo.isEnabled() && !isPromotionShown(activity, promo.getName()))
				{
					((HostActivity) activity).showDialog("id_promotion", promo);
				}
			}
		}
	}

	/**
	 * Shows the item cached under "id_announcement" through the HostActivity and does nothing when
	 * none is cached; the cast fails for other activity types.
	 */
	public static void showAnnouncement(DataManager dm, Activity activity)
	{
		NewsDownloadTask.NewsItem annouInfo = (NewsDownloadTask.NewsItem) dm.get("id_announcement");
		if (annouInfo != null)
		{
			((HostActivity) activity).showDialog("id_announcement", annouInfo);
		}
	}

	/**
	 * Clears every marker in "id_promotion", so every promotion counts as unseen again for
	 * hasUnseenPromotion and showPromotions.
	 */
	public static void clearPromotions(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("id_promotion", Context.MODE_PRIVATE);
		pref.edit().clear().commit();
	}

	/**
	 * The ids handed to setItemIds are the list and the OK button. Single choice mode lets at most
	 * one row be checked, and with setCancelable(false) neither the back key nor an outside tap
	 * cancels the dialog.
	 */
	public static CustomDialog buildListDialog(final Context mContext, final String strOk, final String strTitle, final ListAdapter adapter, CustomDialog.DialogActionListener listener)
	{
		CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
		config.setLayoutRes(R.layout.confirm_list);

		List ids = new ArrayList();
		ids.add(R.id.lv_camera_list);
		ids.add(R.id.btn_list_ok);

		config.setItemIds(ids);

		CustomDialog dialog = new CustomDialog(mContext, config);
		dialog.regAlertListener(listener);

		TextView title = (TextView) dialog.findViewById(R.id.txt_confirm_title);
		ListView cameraList = (ListView) dialog.findViewById(R.id.lv_camera_list);
		cameraList.setAdapter(adapter);
		cameraList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		Button ok = (Button) dialog.findViewById(R.id.btn_list_ok);

		title.setText(strTitle);
		ok.setText(strOk);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * The content view is set to GONE when the text is null or empty, and the entry field masks
	 * its input with PasswordTransformationMethod. The field and the OK button are the ids
	 * registered with the config.
	 */
	public static CustomDialog buildPasswordDialog(final Context context, final String strOk, final String strTitle, final String strContent, CustomDialog.DialogActionListener listener)
	{
		CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
		config.setLayoutRes(R.layout.confirm_password);

		List ids = new ArrayList();
		ids.add(R.id.txt_confirm_password); // edit text
		ids.add(R.id.btn_password_ok);

		config.setItemIds(ids);

		CustomDialog dialog = new CustomDialog(context, config);
		dialog.regAlertListener(listener);

		TextView title = (TextView) dialog.findViewById(R.id.txt_confirm_title);
		TextView content = (TextView) dialog.findViewById(R.id.txt_confirm_content);
		TextView passwordTxt = (EditText) dialog.findViewById(R.id.txt_confirm_password);
		Button ok = (Button) dialog.findViewById(R.id.btn_password_ok);

		title.setText(strTitle);
		if (strContent != null && strContent.length() > 0)
		{
			content.setText(strContent);
		}
		else
		{
			content.setVisibility(View.GONE);
		}

		passwordTxt.setTransformationMethod(PasswordTransformationMethod.getInstance());
		ok.setText(strOk);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * Uses the checkbox layout's own title and content ids, and unlike the password and edit
	 * dialogs it sets the content even when empty. The not-show checkbox is registered with the
	 * config, but its state is not read here.
	 */
	public static CustomDialog buildConfirmDialog(final Context context, final String strOk, final String strCancel, final String strTitle, final String strContent, CustomDialog.DialogActionListener listener)
	{
		CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
		config.setLayoutRes(R.layout.confirm_checkbox);

		List ids = new ArrayList();
		ids.add(R.id.btn_confirm_Ok);
		ids.add(R.id.btn_confirm_Cancel);
		ids.add(R.id.chkbox_confirm_notshow);

		config.setItemIds(ids);

		CustomDialog dialog = new CustomDialog(context, config);
		dialog.regAlertListener(listener);

		TextView title = (TextView) dialog.findViewById(R.id.txt_checkbox_title);
		TextView content = (TextView) dialog.findViewById(R.id.txt_checkbox_content);
		Button ok = (Button) dialog.findViewById(R.id.btn_confirm_Ok);
		Button cancel = (Button) dialog.findViewById(R.id.btn_confirm_Cancel);

		ok.setText(strOk);
		cancel.setText(strCancel);
		content.setText(strContent);
		title.setText(strTitle);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * Registers five ids, including the show-password checkbox, and masks only the
	 * shutdown_password field; this method attaches no handler to the checkbox.
	 */
	public static CustomDialog buildPasswordInputDialog(final Context context, final String strOk, final String strCancel, final String strTitle, CustomDialog.DialogActionListener listener)
	{
		CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
		config.setLayoutRes(R.layout.confirm_shutdown);

		List ids = new ArrayList();
		ids.add(R.id.shutdown_password);
		ids.add(R.id.txt_confirm_password);
		ids.add(R.id.chkbox_show_password);
		ids.add(R.id.btn_confirm_Ok);
		ids.add(R.id.btn_confirm_Cancel);

		config.setItemIds(ids);

		CustomDialog dialog = new CustomDialog(context, config);
		dialog.regAlertListener(listener);

		TextView title = (TextView) dialog.findViewById(R.id.txt_confirm_title);
		TextView passwordTxt = (EditText) dialog.findViewById(R.id.shutdown_password);
		Button ok = (Button) dialog.findViewById(R.id.btn_confirm_Ok);
		Button cancel = (Button) dialog.findViewById(R.id.btn_confirm_Cancel);

		title.setText(strTitle);

		passwordTxt.setTransformationMethod(PasswordTransformationMethod.getInstance());
		ok.setText(strOk);
		cancel.setText(strCancel);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * Same content rule as buildPasswordDialog, but the entry field is left unmasked and the
	 * dialog has Cancel as well as OK.
	 */
	public static CustomDialog buildEditDialog(final Context context, final String strOk, final String strCancel, final String strTitle, final String strContent, CustomDialog.DialogActionListener listener)
	{
		CustomDialog.DialogConfig config = new CustomDialog.DialogConfig();
		config.setLayoutRes(R.layout.confirm_edit_text);

		List ids = new ArrayList();
		ids.add(R.id.txt_confirm_password); // edit text
		ids.add(R.id.btn_confirm_Ok);
		ids.add(R.id.btn_confirm_Cancel);

		config.setItemIds(ids);

		CustomDialog dialog = new CustomDialog(context, config);
		dialog.regAlertListener(listener);

		TextView title = (TextView) dialog.findViewById(R.id.txt_confirm_title);
		TextView content = (TextView) dialog.findViewById(R.id.txt_confirm_content);
		EditText passwordTxt = (EditText) dialog.findViewById(R.id.txt_confirm_password);
		Button ok = (Button) dialog.findViewById(R.id.btn_confirm_Ok);
		Button cancel = (Button) dialog.findViewById(R.id.btn_confirm_Cancel);

		title.setText(strTitle);
		if (strContent != null && strContent.length() > 0)
		{
			content.setText(strContent);
		}
		else
		{
			content.setVisibility(View.GONE);
		}

		ok.setText(strOk);
		cancel.setText(strCancel);
		dialog.setCancelable(false);

		return dialog;
	}

	/**
	 * After the same Latin-1 to UTF-8 repair as decodeString, takes one char at a time, at most
	 * 512, stopping at the end or at a NUL char. Each char is XORed with kbuf[j] while j cycles
	 * through 0 to 60.
	 */
	public static String encString(String str)
	{
		StringBuilder sb = new StringBuilder();
		try
		{
			str = new String(str.getBytes("ISO-8859-1"), "UTF-8");
			char[] dbuf = str.toCharArray();
			char[] kbuf = "".toCharArray();
			for (int i = 0, j = 0; i < 512; i++)
			{
				if (i >= str.length())
				{
					break;
				}
				if (dbuf[i] == 0x00)
				{
					break;
				}
				char b = (char) (dbuf[i] ^ kbuf[j]);
				sb.append(String.format("", Integer.valueOf(b)));

				j = ++j % 61;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			AppLog.logStageB("LiteUtils", "encString", "encString exception, msg=");
			AppLog.logStageB("LiteUtils", "encString", e.getMessage());
			e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Returns a Pictures/mydlink path under primary external storage without creating the
	 * directory, unlike getCertDirectory.
	 */
	public static String getPicturesDirectory(boolean isDeviceStorage)
	{
		String path = "";
		if (isDeviceStorage)
		{
			path = android.os.Environment.getExternalStorageDirectory().getPath();

			path = path + "/Pictures/mydlink";
		}
		else
		{
			path = android.os.Environment.getExternalStorageDirectory().getPath();

			path = path + "/Pictures/mydlink";
		}
		return path;
	}

	/**
	 * Returns the task only when it is active, its items contain deviceTypeFilter, its duration is
	 * positive, it has a MAC, and that duration differs from the one saved in "cert_time";
	 * otherwise it returns null. Example: with "3600" saved, a duration of 7200 returns the task
	 * and a duration of 3600 returns null.
	 */
	public static TaskDetail findCertificateToUpdate(Context context, DataManager dm, TaskDetail task)
	{
		if (task.getActive())
		{
			// The int is boxed to Integer, so it matches only Integer elements of equal value.
			if (task.getItems().contains(deviceTypeFilter))
			{
				long activeInSeconds = task.getDuration();
				if (activeInSeconds > 0)
				{
					String camMac = getMacByMydlinkId(dm, task.getName()).replace(":", "").toLowerCase();
					if (!camMac.equals(""))
					{
						SharedPreferences pref = context.getSharedPreferences("cert_time", Context.MODE_PRIVATE);
						// A camera that was never saved reads as "0", which never equals a
						// positive duration, so its first check always returns the task.
						String activeInString = pref.getString(camMac, "0");
						if (!activeInString.equals(String.valueOf(activeInSeconds)))
						{
							return task;
						}
					}
				}
			}

		}

		return null;
	}

	/**
	 * Builds files/cert under app-private storage and creates it on demand so callers can write
	 * into it; a mkdirs failure is ignored and the path is still returned.
	 */
	public static String getCertDirectory(Context context)
	{
		String path = "";

		path = context.getFilesDir().getPath() + "/cert";
		File filePath = new File(path);
		if (!filePath.exists())
		{
			filePath.mkdirs();
		}
		return path;
	}

	public static String getEncKey()
	{
		return encKey;
	}

	/**
	 * Maps each line's second column to its first: "alpha,beta" stores "beta" to "alpha", and a
	 * later line with the same key overwrites it. A null stream gives an empty map; otherwise this
	 * method closes the stream. A line without a comma throws ArrayIndexOutOfBoundsException,
	 * which the IOException handler does not catch.
	 */
	public static HashMap readCsvMap(InputStream inputStream)
	{
		HashMap cameradata = new HashMap();

		BufferedReader reader = null;
		if (inputStream != null)
		{
			try
			{
				reader = new BufferedReader(new InputStreamReader(inputStream));
				String text = null;
				while ((text = reader.readLine()) != null)
				{
					String splitText[] = text.split(",");
					cameradata.put(splitText[1], splitText[0]);
					AppLog.logStageA("LiteUtils", "getDataFromCSVFile", "Key= " + splitText[0] + " Value= " + splitText[1]);
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			finally
			{
				try
				{
					inputStream.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
		return cameradata;
	}

	/**
	 * Scans "id_getDeviceInfo" for the first task whose name equals the id exactly, case included,
	 * unlike the case-insensitive getMacByMydlinkId, and returns its caption. No match, a missing
	 * list or any exception, such as one from a null id, returns "unknow".
	 */
	public static String getDescriptionByMydlinkId(DataManager dm, String myDlinkId)
	{
		try
		{
			List taskList = (List) dm.get("id_getDeviceInfo");
			if (taskList != null && taskList.size() > 0)
			{
				for (int i = 0; i < taskList.size(); i++)
				{
					TaskDetail task = (TaskDetail) taskList.get(i);
					String mydlinkId = task.getName();
					if (myDlinkId.equals(mydlinkId))
					{
						String caption = task.getCaption();
						return caption;
					}
				}
			}
		}
		catch (Exception e)
		{
			AppLog.logStageB("LiteUtils", "getDescByMydlinkID", "getDescByMydlinkID exception, msg=");
			AppLog.logStageB("LiteUtils", "getDescByMydlinkID", e.getMessage());
			e.printStackTrace();
			return "unknow";
		}

		return "unknow";
	}

	/**
	 * Maps the model to a drawable name by lowercasing, turning hyphens into underscores and
	 * removing spaces, so "AB-12 C" becomes "ab_12c". Returns null when no drawable has that name
	 * or on error.
	 */
	public static Bitmap getDeviceDefaultImage(Context context, String model)
	{
		try
		{
			String filterStr = model.toLowerCase();
			filterStr = filterStr.replace("-", "_");
			filterStr = filterStr.replace(" ", "");
			int resId = context.getResources().getIdentifier(filterStr, "drawable", context.getPackageName());
			if (resId != 0)
			{
				return BitmapFactory.decodeResource(context.getResources(), resId);
			}
			else
			{
				return null;
			}

		}
		catch (Exception e)
		{
			AppLog.logStageB("LiteUtils", "getDeviceDefaultImage", "getDeviceDefaultImage exception, msg=");
			AppLog.logStageB("LiteUtils", "getDeviceDefaultImage", e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Same exact-name search as getDescriptionByMydlinkId, but it returns the task itself, skips
	 * null elements, and returns null when absent or on error. saveCertificate dereferences this
	 * result without a check.
	 */
	public static TaskDetail getDeviceInfoByMydlinkId(DataManager dm, String myDlinkId)
	{
		try
		{
			List taskList = (List) dm.get("id_getDeviceInfo");
			if (taskList != null && taskList.size() > 0)
			{
				for (int i = 0; i < taskList.size(); i++)
				{
					TaskDetail task = (TaskDetail) taskList.get(i);
					if (task != null)
					{
						String mydlinkId = task.getName();
						if (myDlinkId.equals(mydlinkId))
						{
							return task;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			AppLog.logStageB("LiteUtils", "getDeviceInfoByMydlinkId", "getDeviceInfoByMydlinkId exception, msg=");
			AppLog.logStageB("LiteUtils", "getDeviceInfoByMydlinkId", e.getMessage());
			e.printStackTrace();
			return null;
		}

		return null;
	}

	/**
	 * Chooses the tablet app list for the first package test and the phone list otherwise, then
	 * defaults to the list's first entry. If findDevice returns null, the list is empty or the
	 * package is null, the exception is printed and an empty string is returned.
	 */
	public static String getDeviceDisplayName(String model, String region, String callerPackage)
	{
		String product = "";
		String myApp = "";
		String[] myDealApps;
		try
		{

			LiteConfig.Device device = LiteConfig.findDevice(model, region);

			if (callerPackage.contains("com.drarano.mydlinkplus"))
			{
				myApp = "mydlink+";
				myDealApps = device.gTabletApps;
			}
			else if (callerPackage.contains("com.drarano.mydlinkbaby"))
			{
				myApp = "mydlinkBaby";
				myDealApps = device.gPhoneApps;
			}
			else
			{
				myApp = "mydlink Lite";
				myDealApps = device.gPhoneApps;
			}
			product = myDealApps[0];

			// no name is returned when the calling app is among the supported apps
			for (String apk : myDealApps)
			{
				if (apk.equals(myApp))
				{
					product = "";
					break;
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return product;
	}

	/**
	 * A null model gives UNKNOWN_DEVICE. Otherwise the lowercased model is tested against
	 * substrings in order and only the first passing branch runs; in the camera, NAS, NVR and
	 * router branches a LiteConfig check chooses between that type and UNSUPPORT_DEVICE.
	 */
	public static DeviceType getDeviceType(String model)
	{
		DeviceType result = DeviceType.UNKNOWN_DEVICE;
		if (model != null)
		{
			String filterStr = model.toLowerCase();
			if (filterStr.contains(""))
			{
				if (LiteConfig.isCamera(model))
				{
					result = DeviceType.CAMERA_DEVICE;
				}
				else
				{
					result = DeviceType.UNSUPPORT_DEVICE;
				}
			}
			else if (filterStr.contains("dns"))
			{
				if (LiteConfig.isNas(model))
				{
					result = DeviceType.NAS_DEVICE;
				}
				else
				{
					result = DeviceType.UNSUPPORT_DEVICE;
				}
			}
			else if (filterStr.contains(""))
			{
				if (LiteConfig.isNvr(model))
				{
					result = DeviceType.NVR_DEVICE;
				}
				else
				{
					result = DeviceType.UNSUPPORT_DEVICE;
				}

			}
			else if (filterStr.contains("dir") || filterStr.contains("") || filterStr.contains(""))
			{
				if (LiteConfig.isRouter(model))
				{
					result = DeviceType.ROUTER_DEVICE;
				}
				else
				{
					result = DeviceType.UNSUPPORT_DEVICE;
				}
			}
			else if (filterStr.contains(""))
			{
				result = DeviceType.GATEWAY_DEVICE;
			}
			else if (filterStr.contains(""))
			{
				result = DeviceType.SMARTPLUG_DEVICE;
			}
			else if (filterStr.contains(""))
			{
				result = DeviceType.SENSOR_DEVICE;
			}
			else if (LiteConfig.isOther(model))
			{
				result = DeviceType.UNSUPPORT_DEVICE;
			}

		}
		return result;
	}

	/**
	 * Returns the Log folder path under app-private files with a trailing slash, without creating
	 * it; a null context returns an empty string.
	 */
	public static String getLogDirectory(Context context)
	{
		if (context == null)
		{
			return "";
		}
		return (context.getFilesDir().getPath() + "/" + "Log" + "/");
	}

	/**
	 * Finds the "id_getDeviceList" entry whose user agent equals the id ignoring case and returns
	 * its session id, which is the MAC the certificate methods normalize. Returns an empty string
	 * when absent or on error, and saveCertificate and findCertificateToUpdate treat that as no
	 * MAC.
	 */
	public static String getMacByMydlinkId(DataManager dm, String myDlinkId)
	{
		try
		{
			List deviceList = (List) dm.get("id_getDeviceList");
			if (deviceList != null && deviceList.size() > 0)
			{
				for (int i = 0; i < deviceList.size(); i++)
				{
					AppInfo device = (AppInfo) deviceList.get(i);
					String mydlinkId = device.getUserAgent();
					if (myDlinkId != null && mydlinkId != null)
					{
						if (myDlinkId.equalsIgnoreCase(mydlinkId))
						{
							return device.getSessionId();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			AppLog.logStageB("LiteUtils", "getMacByMydlinkId", "getMacByMydlinkId exception, msg=");
			AppLog.logStageB("LiteUtils", "getMacByMydlinkId", e.getMessage());
			e.printStackTrace();
			return "";
		}
		return "";

	}

	/**
	 * Inverse of getMacByMydlinkId: colons are stripped from both MACs and they are compared
	 * ignoring case, so "aa:bb:cc" matches "AABBCC". Returns the entry's user agent, or an empty
	 * string when absent or on error.
	 */
	public static String getMydlinkIdByMac(DataManager dm, String camMac)
	{
		try
		{
			List deviceList = (List) dm.get("id_getDeviceList");
			camMac = camMac.replaceAll(":", "");

			if (deviceList != null && deviceList.size() > 0)
			{
				for (int i = 0; i < deviceList.size(); i++)
				{
					AppInfo device = (AppInfo) deviceList.get(i);
					String mac = device.getSessionId();
					mac = mac.replaceAll(":", "");
					if (camMac != null && mac != null)
					{
						if (camMac.equalsIgnoreCase(mac))
						{
							return device.getUserAgent();
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			AppLog.logStageB("LiteUtils", "getMydlinkIdByMac", "getMydlinkIdByMac exception, msg=");
			AppLog.logStageB("LiteUtils", "getMydlinkIdByMac", e.getMessage());
			e.printStackTrace();
			return "";
		}
		return "";

	}

	/**
	 * Changes dcpDevice as it searches: each entry whose MAC matches copies its user agent into
	 * the name, and the first matching entry with debug enabled sets linked true and returns. On
	 * every other path, including after an exception, linked ends false, so the flag always
	 * reflects this call.
	 */
	public static boolean checkDcpDeviceSignedIn(DataManager dm, DcpDevice dcpDevice)
	{
		try
		{
			List deviceList = (List) dm.get("id_getDeviceList");
			String mac = dcpDevice.getAccount();
			mac = mac.replaceAll(":", "");

			if (deviceList != null && deviceList.size() > 0)
			{
				for (int i = 0; i < deviceList.size(); i++)
				{
					AppInfo device = (AppInfo) deviceList.get(i);
					String sessionId = device.getSessionId();
					sessionId = sessionId.replaceAll(":", "");
					if (mac != null && sessionId != null)
					{
						if (mac.equalsIgnoreCase(sessionId))
						{
							dcpDevice.setName(device.getUserAgent());
						}

						if (mac.equalsIgnoreCase(sessionId) && device.getDebugEnabled())
						{
							dcpDevice.setLinked(true);
							return true;
						}
					}
				}
			}

		}
		catch (Exception e)
		{
			AppLog.logStageB("LiteUtils", "isDcpDeviceSignedInAccount", "isDcpDeviceSignedInAccount exception, msg=");
			AppLog.logStageB("LiteUtils", "isDcpDeviceSignedInAccount", e.getMessage());
			e.printStackTrace();

		}
		dcpDevice.setLinked(false);
		return false;
	}

	/**
	 * Compares only when isLandscape is true and returns false otherwise without looking at the
	 * MAC. Colons are removed from the argument only, so the stored MAC must be colon-free to
	 * match.
	 */
	public static boolean isDeviceMatchingLocal(Context context, String mac)
	{
		if (isLandscape(context))
		{
			mac = mac.replace(":", "");
			String deviceMac = SessionManager.getDeviceMac();
			if (mac.equalsIgnoreCase(deviceMac))
			{
				return true;
			}
		}
		return false;
	}

	// The names the device pages and the wizard use for methods above.
	public static boolean isTablet(Context context) { return isLandscape(context); }
	public static boolean getFormFactor(Context context) { return isLandscape(context); }
	public static void setLocalPageActive(boolean active) { setSecondaryFlag(active); }
	public static void setRemoteListActive(boolean active) { setTertiaryFlag(active); }
	public static String getAppVersion(Context context) { return getLogDirectory(context); }
	public static TaskDetail getMydlinkInfo(DataManager dm, String myDlinkId) { return getDeviceInfoByMydlinkId(dm, myDlinkId); }
	public static String getDeviceNameByMydlinkNo(DataManager dm, String myDlinkId) { return getDescriptionByMydlinkId(dm, myDlinkId); }
	public static boolean hasUnreadNotices(Context context, List promotions) { return hasUnseenPromotion(context, promotions); }
	public static void syncDeviceData(DataManager dm, Activity activity) { showAnnouncement(dm, activity); }
	public static void clearNotifications(Activity activity) { showPromotions(activity); }
	public static void refreshAccountState(Activity activity) { showPromotions(activity); }
	public static boolean isBoundDevice(DataManager dm, DcpDevice dcpDevice) { return checkDcpDeviceSignedIn(dm, dcpDevice); }
	public static String getMydlinkNoByMac(DataManager dm, String camMac) { return getMydlinkIdByMac(dm, camMac); }
	public static boolean isDeviceLocked(Context context, String mac) { return isDeviceMatchingLocal(context, mac); }
	public static Bitmap getModelIcon(Context context, String model) { return getDeviceDefaultImage(context, model); }
	public static CustomDialog createListDialog(Context context, String strOk, String strTitle, ListAdapter adapter, CustomDialog.DialogActionListener listener) {
		return buildListDialog(context, strOk, strTitle, adapter, listener);
	}
	public static CustomDialog createPasswordDialog(Context context, String strOk, String strTitle, String strContent, CustomDialog.DialogActionListener listener) {
		return buildPasswordDialog(context, strOk, strTitle, strContent, listener);
	}

	/**
	 * The promotion name is the preference key, and names never marked read as false.
	 */
	public static boolean isPromotionShown(Context context, String promotionName)
	{
		SharedPreferences pref = context.getSharedPreferences("id_promotion", Context.MODE_PRIVATE);
		return pref.getBoolean(promotionName, false);
	}

	public static String extractFirstMatch(String dataString)
	{
		String pattenString = "";
		Pattern pattern = Pattern.compile(pattenString, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(dataString);
		if (matcher.find())
			return matcher.group(1);
		else
			return null;
	}

}
