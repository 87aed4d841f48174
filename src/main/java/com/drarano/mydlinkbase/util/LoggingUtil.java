/*
 * Reports a device's connection result to a logging server with one HTTP GET per call. sendLogging
 * checks its arguments, then on a new thread builds the request URL with initUrl and sends it
 * unless the device is local; the response body is only logged. initUrl chooses the endpoint from
 * the device's site, adds fixed id, type, state and status fields, works out the connection type
 * from the device's camera controller, and appends the app name, version, Android release and
 * device model. The caller gets no result, and failures are only printed.
 */
package com.drarano.mydlinkbase.util;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlinkbase.R;
import com.drarano.mydlinkbase.controller.CameraController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.CameraControllerProvider;
import com.drarano.mydlinkbase.entity.Users;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class LoggingUtil {
	public static String initUrl(final AdvancedDevice device, String msg, Context context) {
		String url;

		// Sites containing mydlink.com are reached over http at the device's own site; any other
		// site uses the current user's redirect address with a fixed path, and no scheme is added
		// here.
		if (device.getSite().contains("mydlink.com")) {
			url = "http://" + device.getSite() + "/tssml.php";
		}else {
			url = Users.getCurrentUser().getRedirectAddr() + "/8D/tssm/tssml.php";
		}
		
		String id = "0x11";
		int no = device.getMydlinkno();
		String type = "0x21";
		int state = 3;		
		String status = "success";
		String ctype = "none";
		int connectMode = 0;	
		// Only camera and router devices look up a controller by MAC; other device types, or a
		// missing controller, keep connectMode at 0, which leaves ctype as none.
		if (device.getDeviceType() == AdvancedDevice.DeviceType.CAMERA_DEVICE
				|| device.getDeviceType() == AdvancedDevice.DeviceType.ROUTER_DEVICE) {
			CameraController cc = CameraControllerProvider.getInstance()
					.getCameraControllerByMac(device.getMac());
			if (cc != null) {
				connectMode = cc.getConnectTypeValue();
			}
		}
		// Only these exact values are named, so any other value, including a combination such as
		// 0x06, reports none.
		if (connectMode == 0x02) {
			ctype = "Local";
		} else if (connectMode == 0x04) {
			ctype = "Upnp";
		} else if (connectMode == 0x08) {
			ctype = "Relay";
		}
		
		StringBuilder sb = new StringBuilder(url);
		sb.append("?id=" + id);
		sb.append("&no=" + no);
		sb.append("&type=" + type);
		sb.append("&state=" + state);
		sb.append("&status=" + status);
		sb.append("&ctype=" + ctype);
		// The app name is empty unless the app type is Lite or Plus, and the version runs straight
		// into Android with no separator once spaces are removed.
		sb.append("&browser=" 
					+ getAppName(context) 
					+ "/" 
					+ AppInfo.getInstance(context).getAppVersionName(context)
					+ "Android " );
		// substring(2, 11) takes the nine characters at indexes 2 to 10, so "xx123456789yy" gives
		// "123456789"; a message shorter than 11 characters throws on the worker thread and no
		// request is sent. %5E is a percent-encoded caret.
		sb.append("&message=" 
						+ msg.substring(2, 11)
						+ "%5Emodel=[" 
						+ Build.VERSION.RELEASE
						+ "]["
						+ Build.MANUFACTURER
						+ "_" 
						+ Build.MODEL
						+ "]");
		
		// Removes every space in the whole URL, including any in the message, manufacturer or
		// model parts.
		return sb.toString().replace(" ", "");
	}

	public static void sendLogging(final AdvancedDevice device, final String msg, final Context context) {
		
		// Null arguments end the call silently, before any thread is started.
		if (msg == null || device == null || context == null) {
			return;
		}
		
		// Each call starts its own thread, so the network request never blocks the caller.
		new Thread() {
			@Override
			public void run() {
				// Local devices skip URL building and the request entirely.
				if (!device.isLocalDevice()) {
					Loger.d("connect");
					String url = initUrl(device, msg, context);
					Loger.d("url = " + url);
					DefaultHttpClient doChClient = HttpClientHelper
							.getClient(url);

					// 5 s to connect and 10 s to wait for data.
					HttpConnectionParams
					.setConnectionTimeout(doChClient.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(
							doChClient.getParams(), 10000);

					HttpGet doChGet = new HttpGet(url);
					try {															
						HttpResponse response = doChClient.execute(doChGet);
						HttpEntity entity = response.getEntity();
						String ret = EntityUtils.toString(entity);
						Loger.d("ret = " + ret);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// Runs in finally, so the client's connection manager is shut down whether
						// the request succeeded or threw.
						doChClient.getConnectionManager().shutdown();
					}
				}else {
					Loger.d("local device do not send the log message to the server");
				}
			}
		}.start();
	}
	
	/**
	 * Both names are read from resources on every call, and an empty string comes back for any app
	 * type other than Lite or Plus.
	 */
	private static String getAppName(Context context) {
		String appName = "";
		DlinkUtils.AppType appType = DlinkUtils.getAppType(context);
		Resources res = context.getResources();
		String liteAppName = res.getString(R.string.lite_app_name);
		String plusAppName = res.getString(R.string.plus_app_name);
		
		if (DlinkUtils.AppType.Lite == appType) {
			appName = liteAppName;
		}else if (DlinkUtils.AppType.Plus == appType) {
			appName = plusAppName;
		}
		
		return appName;
	}	
}
