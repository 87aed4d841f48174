/*
 * Every call shares the account state in Users.getCurrentUser(): signIn fills in the account,
 * password, API site and token, and call builds its URLs from that site and token. So signIn must
 * run before any call, and the public methods other than getDeviceList, sendActivationEmail and
 * initNewAccount go through ensureSignedIn, which signs in only when the token is missing or
 * another account is asked for. Failures surface as checked exceptions, except that
 * bindDeviceToAccount hands a refused bind to its listener.
 */
package com.drarano.mydlinkbase.openapi;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.SocketException;
import com.drarano.mydlinkbase.dcp.DCPDevice;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.Users;
import com.drarano.mydlinkbase.exception.NoRedirectAddressException;
import com.drarano.mydlinkbase.exception.NoUserAccessTokenException;
import com.drarano.mydlinkbase.exception.ResponseInvalidException;
import com.drarano.mydlinkbase.exception.ServerInvalidException;
import com.drarano.mydlinkbase.exception.TimestampErrorException;
import com.drarano.mydlinkbase.exception.UserAccessTokenInvalidException;
import com.drarano.mydlinkbase.exception.UserInvalidException;
import com.drarano.mydlinkbase.util.DlinkUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's side of the cloud open API. Sign-in asks the entry site (preference "openapi_site"
 * of "dlink") for an access token, which comes back in the Location of a 302 pointing at the
 * account's API site; the other calls go to that site with the token.
 */
public class UserOpenApiHelper {

	/**
	 * The entry site used when the "dlink" preferences hold no "openapi_site" value.
	 */
	public static final String DEFAULT_SITE = "https://api.cloud.example";

	/**
	 * Called on the caller's thread by bindDeviceToAccount once the response is read; errors
	 * before that, or an error body that is not JSON with an "error" object, are thrown instead.
	 */
	public interface OnbindDeviceListener {
		void onBindSuccess();

		void onBindFail(BindErrorInfo errorInfo);
	}

	/** Why the cloud refused to bind a device: its error code and message. */
	public static class BindErrorInfo {
		private final String code;
		private final String message;

		public BindErrorInfo(String code, String message) {
			this.code = code;
			this.message = message;
		}

		public String getCode() { return code; }
		public String getMessage() { return message; }
	}

	/** Signs in and reads the account's device list; the user's site, token and state are kept in Users. */
	public static List<AdvancedDevice> getDeviceList(Context context, String account, String password)
			throws java.net.SocketException, UserInvalidException, NetAccessException, ResponseInvalidException,
			SocketException, ResponseIsEmptyException, NoUserAccessTokenException, ResponseNot200Exception,
			JSONException, NoRedirectAddressException, ServerInvalidException {
		// Always signs in, even with a token on hand, so the list is read with a fresh token.
		signIn(context, account, password);
		// The body must have a "data" array, and each entry must have an integer "mydlink_id";
		// otherwise a JSONException is thrown. The other fields fall back to "", false or 0.
		JSONArray list = call("/me/device/list", null).getJSONArray("data");
		List<AdvancedDevice> devices = new ArrayList<AdvancedDevice>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject d = list.getJSONObject(i);
			AdvancedDevice device = new AdvancedDevice();
			device.setMydlinkno(d.getInt("mydlink_id"));
			device.setMac(d.optString("mac"));
			device.setDeviceName(d.optString("device_name"));
			device.setDeviceModel(d.optString("device_model"));
			device.setDevicePassword(d.optString("device_password"));
			device.setOnline(d.optBoolean("online"));
			device.setLocalIP(d.optString("local_ip"));
			device.setUpnpIP(d.optString("upnp_ip"));
			// "ports" is a comma list, and its first four entries fill device info slots 0 to 3;
			// for example, "80, 443" sets slot 0 to "80" and slot 1 to "443" and leaves the rest
			// as they were. An absent value puts "" in slot 0.
			String[] ports = d.optString("ports").split(",");
			for (int p = 0; p < ports.length && p < 4; p++) {
				device.getDeviceInfo()[p] = ports[p].trim();
			}
			device.setCap(d.optInt("cap"));
			device.setInfoMask(d.optInt("info_mask"));
			// Without its own "site", a device uses the API site that signIn just stored.
			device.setSite(d.optString("site", Users.getCurrentUser().getApiSite()));
			device.set_hw_ver(d.optString("hw_ver"));
			device.set_fw_ver(d.optString("fw_ver"));
			// A missing "fw_uptodate" counts as up to date.
			device.set_fw_uptodate(d.optBoolean("fw_uptodate", true));
			device.initFeatures(d.optString("features"));
			// The index is the device's position in the cloud's list.
			device.setIndex(i);
			devices.add(device);
		}
		return devices;
	}

	private static void signIn(Context context, String account, String password)
			throws UserInvalidException, NetAccessException, ResponseInvalidException, SocketException,
			ResponseIsEmptyException, NoUserAccessTokenException, NoRedirectAddressException, ServerInvalidException {
		String site = context.getSharedPreferences("dlink", Context.MODE_PRIVATE).getString("openapi_site", DEFAULT_SITE);
		// The account is URL-encoded, and the password is sent as its MD5 from DlinkUtils.
		HttpGet get = new HttpGet(site + "/oauth/authorize?response_type=token&username=" + Uri.encode(account)
				+ "&password=" + DlinkUtils.MD5(password));
		String location;
		try {
			location = OpenApiHttpHelper.getRedirectUri(OpenApiHttpHelper.getClient(site), get);
		} catch (TimestampErrorException e) {
			throw new ResponseInvalidException();
		}
		if (TextUtils.isEmpty(location)) {
			throw new NoRedirectAddressException();
		}
		Uri uri = Uri.parse(location.replace('#', '?'));
		String token = uri.getQueryParameter("access_token");
		if (TextUtils.isEmpty(token)) {
			throw new NoUserAccessTokenException();
		}
		Users user = Users.getCurrentUser();
		user.setAccount(account);
		user.setPassword(password);
		user.setApiSite(uri.getScheme() + "://" + uri.getEncodedAuthority());
		user.setUserAccessToken(token);
		// Only the value "1" sets these flags; an absent or other value clears them.
		user.setEmailVerified("1".equals(uri.getQueryParameter("verified")));
		user.setAccountExpired("1".equals(uri.getQueryParameter("expired")));
		String relay = uri.getQueryParameter("relay_duration");
		// Without relay_duration, 0 is stored; a non-numeric value throws NumberFormatException.
		user.setRelayDuration(relay == null ? 0 : Integer.parseInt(relay));
	}

	/** A call on the user's API site with the token; form fields are posted, none means GET. */
	private static JSONObject call(String path, List<NameValuePair> form)
			throws NetAccessException, ResponseNot200Exception, SocketException, ResponseIsEmptyException,
			NoUserAccessTokenException, JSONException {
		Users user = Users.getCurrentUser();
		// The token goes in the query string for both GET and POST.
		String url = user.getApiSite() + path + "?access_token=" + Uri.encode(user.getUserAccessToken());
		HttpUriRequest request;
		if (form == null) {
			request = new HttpGet(url);
		} else {
			HttpPost post = new HttpPost(url);
			try {
				post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is always supported, so this only rewraps a checked exception.
				throw new IllegalStateException(e);
			}
			request = post;
		}
		try {
			// The body must be a JSON object, or JSONException is thrown.
			return new JSONObject(OpenApiHttpHelper.getString(OpenApiHttpHelper.getClient(url), request, "UTF-8"));
		} catch (UserAccessTokenInvalidException e) {
			throw new NoUserAccessTokenException();
		}
	}

	/** Signs in again when this account has no token yet. */
	private static void ensureSignedIn(Context context, String account, String password) throws Exception {
		Users user = Users.getCurrentUser();
		// Only the presence of a token and the account name are checked; a stale token shows up as
		// NoUserAccessTokenException from call.
		if (user.getUserAccessToken() == null || !account.equals(user.getAccount())) {
			signIn(context, account, password);
		}
	}

	private static List<NameValuePair> form(String... kv) {
		List<NameValuePair> out = new ArrayList<NameValuePair>();
		// Arguments are read as key, value pairs; an odd last key is dropped, so form("a", "1",
		// "b") gives only a=1.
		for (int i = 0; i + 1 < kv.length; i += 2) {
			out.add(new BasicNameValuePair(kv[i], kv[i + 1]));
		}
		return out;
	}

	/** Saves the device's password (as checked on the LAN) with the account. */
	public static void setDeviceInfo(Context context, AdvancedDevice device, String account, String password) throws Exception {
		ensureSignedIn(context, account, password);
		call("/me/device/info", form("mydlink_id", String.valueOf(device.getMydlinkno()), "device_password", device.getDevicePassword()));
	}

	public static void setDeviceInfo(Context context, List<AdvancedDevice> devices, String account, String password) throws Exception {
		// Devices are saved one at a time in list order; the first failure stops the loop, and
		// earlier saves stand.
		for (AdvancedDevice device : devices) {
			setDeviceInfo(context, device, account, password);
		}
	}

	public static void setDeviceListOrder(Context context, List<AdvancedDevice> devices, String account, String password) throws Exception {
		ensureSignedIn(context, account, password);
		StringBuilder order = new StringBuilder();
		for (AdvancedDevice device : devices) {
			// The device numbers are joined with commas in list order, for example "12,7,30".
			order.append(order.length() == 0 ? "" : ",").append(device.getMydlinkno());
		}
		call("/me/device/order", form("order", order.toString()));
	}

	public static void upgradeDeviceFw(Context context, AdvancedDevice device, String account, String password) throws Exception {
		ensureSignedIn(context, account, password);
		call("/me/device/fw_upgrade", form("mydlink_id", String.valueOf(device.getMydlinkno())));
	}

	/** Numbers of the account's devices whose push messages go to this phone's registration. */
	public static List<Integer> getOpenedPushDevicesNo(Context context, String regId, String account, String password) throws Exception {
		ensureSignedIn(context, account, password);
		// The reg_id is posted, and the reply's "data" must be an array of integers.
		JSONArray ids = call("/me/push/list", form("reg_id", regId)).getJSONArray("data");
		List<Integer> out = new ArrayList<Integer>();
		for (int i = 0; i < ids.length(); i++) {
			out.add(ids.getInt(i));
		}
		return out;
	}

	public static void closeDevicesMPNServiceByIds(Context context, List<Integer> ids, String regId, String account, String password) throws Exception {
		ensureSignedIn(context, account, password);
		// The ids are sent as one comma list, for example [3, 9] as "3,9"; an empty list sends "".
		call("/me/push/close", form("reg_id", regId, "ids", TextUtils.join(",", ids)));
	}

	public static void closeDevicesMPNService(Context context, List<AdvancedDevice> devices, String regId, String account, String password) throws Exception {
		closeDevicesMPNServiceByIds(context, ids(devices), regId, account, password);
	}

	private static List<Integer> ids(List<AdvancedDevice> devices) {
		List<Integer> ids = new ArrayList<Integer>();
		for (AdvancedDevice device : devices) {
			ids.add(device.getMydlinkno());
		}
		return ids;
	}

	public static void saveDevicesMPNService(Context context, List<AdvancedDevice> devices, String regId, String account, String password) throws Exception {
		ensureSignedIn(context, account, password);
		call("/me/push/open", form("reg_id", regId, "ids", TextUtils.join(",", ids(devices))));
	}

	/** Binds a LAN device (its number and DCP token) to the account; a refusal goes to the listener. */
	public static void bindDeviceToAccount(Context context, String account, String password, DCPDevice device,
			OnbindDeviceListener listener) throws Exception {
		ensureSignedIn(context, account, password);
		Users user = Users.getCurrentUser();
		// Posted here rather than through call, which returns only a parsed body, so that the
		// status code and the error body can reach the listener.
		String url = user.getApiSite() + "/me/device/bind?access_token=" + Uri.encode(user.getUserAccessToken());
		HttpPost post = new HttpPost(url);
		post.setEntity(new UrlEncodedFormEntity(form("mydlink_id", device.getDeviceNumber(), "mac", device.getMac(),
				"device_token", device.getDeviceToken(), "device_model", device.getModelName(), "device_name",
				device.getDeviceName()), "UTF-8"));
		HttpResponse response = OpenApiHttpHelper.getClient(url).execute(post);
		// With no entity the body is "", so a non-200 reply without one throws a JSONException at
		// the parse below.
		String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
		if (response.getStatusLine().getStatusCode() == 200) {
			listener.onBindSuccess();
		} else {
			// The error body is expected as {"error": {"code", "message"}}; a missing code or
			// message becomes "".
			JSONObject error = new JSONObject(body).getJSONObject("error");
			listener.onBindFail(new BindErrorInfo(error.optString("code"), error.optString("message")));
		}
	}

	/** Signs in and asks the cloud to mail the activation link again. */
	public static void sendActivationEmail(Context context, String account, String password) throws Exception {
		signIn(context, account, password);
		// Uses the site and token that signIn has just stored.
		OpenApiUtils.sendActivationEmail(Users.getCurrentUser().getApiSite(), Users.getCurrentUser().getUserAccessToken());
	}

	/** A new account starts signed in, with no devices. */
	public static void initNewAccount(Context context, String account, String password) throws Exception {
		// Signing in only fills Users for the new account.
		signIn(context, account, password);
	}
}
