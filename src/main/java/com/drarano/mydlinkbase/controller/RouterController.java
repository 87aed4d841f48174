/*
 * Drives a router's settings session for one device. start connects through ConnectionManager on a
 * background thread, and its listener turns connection states into messages on routerHandler. On a
 * successful connection the code logs in with a form post, then fires one asynchronous GET per
 * settings page that the device's feature flags allow. Each reply is parsed into the shared
 * RouterSettings instance, and CONNECT_SUCCESS is announced once every request has parsed. Saving
 * posts each changed settings group back to the router before an apply post; other methods refresh
 * internet data, query DNS history or send a test mail. setRouterHandler must be called before
 * start, because every path sends to routerHandler without a null check.
 */
package com.drarano.mydlinkbase.controller;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.ResponseIsEmptyException;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.exception.SocketException;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlink.util.MySSLSocketFactory;
import com.drarano.mydlinkbase.comm.ConnectionManager;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.RouterSettings;
import com.drarano.mydlinkbase.util.AppInfo;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.RouterPostHelper;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class RouterController extends BaseController {

	/**
	 * Passed to the async client, to the app-info lookup for the user agent and to
	 * ConnectionManager.
	 */
	private Context mContext;

	/**
	 * Page paths appended to the command address. onSuccess picks the RouterSettings parser by
	 * comparing a request's path against these same constants, so a requested path with no
	 * matching branch there counts as a failed parse.
	 */
	private static final String GET_EMAIL_PWD = "get_Email.asp?displaypass=1";
	private static final String GET_EMAIL = "get_Email.asp?displaypass=0";
	private static final String GET_WIRELESS_PWD = "get_Wireless.asp?displaypass=1";
	private static final String GET_WIRELESS_5G_PWD = "get_Wireless_5g.asp?displaypass=1";
	private static final String GET_NETWORK = "get_Network.asp";
	private static final String GET_INTERNET = "get_Internet.asp";
	private static final String GET_DHCPCLIENT = "get_Dhcpclient.asp";
	private static final String GET_ADMIN = "get_Admin.asp";
	private static final String GET_DNSQUERY = "get_LogDnsQuery.asp";
	private static final String GET_MACFILTER = "get_Macfilter.asp";
	private static final String GET_WLANACL = "get_WlanAcl.asp";
	private static final String GET_LOGOPT = "get_Logopt.asp";
	private static final String GET_TRIGGEREVENTHISTORY = "get_TriggedEventHistory.asp";
	private static final String GET_PORTFORWARDING = "get_Virtual.asp";

	/**
	 * Receives every result message. Most use what 0 with an AppEnum as obj; queryHistory uses the
	 * caller's code as what instead.
	 */
	private Handler routerHandler;
	/**
	 * Guards the final-response comparison in onSuccess; a zero-length array serves only as a
	 * monitor.
	 */
	private byte[] locker = new byte[0];
	/**
	 * Guards the check-and-set of errMsg in onFailure.
	 */
	private byte[] locker2 = new byte[0];
	/**
	 * Client of the settings fetch in progress. It is set to null once the fetch completes or
	 * fails, and from then on getRouterSetting issues nothing.
	 */
	private AsyncHttpClient asyncClient = null;
	/**
	 * requestCounter counts GETs issued and responseCounter counts replies parsed in the current
	 * fetch; the fetch is complete when they become equal.
	 */
	private int requestCounter = 0;
	private int responseCounter = 0;

	/**
	 * Stays empty until the first request failure after a connection, so only one
	 * ROUTER_COMMAND_TIMEOUT is sent; a CONNECT_SUCCESS state resets it.
	 */
	private String errMsg = "";

	public RouterController(Context ctx, AdvancedDevice d) {
		mContext = ctx;
		mDevice = d;
		mConnectionManager = new ConnectionManager(mContext, mDevice);
	}

	/**
	 * Clears the stop flag before connecting so that a manager stopped earlier can connect again.
	 * connect runs on its own thread, and results arrive through mConnectionListener.
	 */
	public void start() {
		mConnectionManager.setListener(mConnectionListener);
		mConnectionManager.setStopFlag(false);
		new Thread() {
			public void run() {
				mConnectionManager.connect();
			}
		}.start();
	}

	/**
	 * Posts the fixed user name and the device password to the login form and blocks until the
	 * reply arrives. Success means the body contains "ok" anywhere. performPostWithParams returns
	 * "" on any exception, which counts as failure, and a body equal to "timeout" also records
	 * error code 4.
	 */
	public boolean isLogin() {
		boolean isSuccess = false;
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>();
		String id = "admin";
		postParameters.add(new BasicNameValuePair("login_n", id));
		postParameters.add(new BasicNameValuePair("login_pass", mDevice
				.getDevicePassword()));
		String loginUrl = "/goform/form_login";
		String postResult = performPostWithParams(loginUrl, postParameters);
		if (postResult.contains("ok")) {
			isSuccess = true;
		} else if (postResult.equals("timeout")) {
			ErrorCodeUtil.setLastErrorCode(4);
			Loger.d("loginByIp->timeout");
		}
		return isSuccess;
	}

	/**
	 * Runs login and then the fetch on a new thread. A failed login sends ROUTER_ERROR and issues
	 * no GETs.
	 */
	public void getAllSettingsOfRouter() {
		new Thread() {
			public void run() {
				String address = genCommandString("/mydlink/");
				Loger.d("commandStr:" + address);
				if (isLogin()) {
					getRouterSettingsByAddress(address);
				} else {
					routerHandler.sendMessage(routerHandler.obtainMessage(0,
							AppEnum.ROUTER_ERROR));
				}
			}
		}.start();
	}

	private void getRouterSettingsByAddress(String address) {
		// Resetting before any request stops counts left from an earlier fetch from matching this
		// one.
		requestCounter = 0;
		responseCounter = 0;
		asyncClient = getAsyncClient(address);
		// The user agent carries the app's version name, read through AppInfo.
		asyncClient.setUserAgent("mydlink/"
				+ AppInfo.getInstance(mContext).getAppVersionName(mContext)
				+ " Android");
		// Each feature flag adds its pages. For example, a device with only basic and wifi2_4g set
		// gets seven GETs plus one, so requestCounter reaches 8 and the eighth parsed reply
		// completes the fetch.
		if (mDevice.features.basic) {
			getRouterSetting(address, GET_NETWORK);
			getRouterSetting(address, GET_EMAIL_PWD);
			getRouterSetting(address, GET_DHCPCLIENT);
			getRouterSetting(address, GET_MACFILTER);
			getRouterSetting(address, GET_WLANACL);
			getRouterSetting(address, GET_LOGOPT);
			getRouterSetting(address, GET_TRIGGEREVENTHISTORY);
		}
		if (mDevice.features.wifi2_4g) {
			getRouterSetting(address, GET_WIRELESS_PWD);
		}
		if (mDevice.features.wifi5g) {
			getRouterSetting(address, GET_WIRELESS_5G_PWD);
		}
		if (mDevice.features.internet) {
			getRouterSetting(address, GET_INTERNET);
			getRouterSetting(address, GET_ADMIN);
			getRouterSetting(address, GET_DNSQUERY);
		}

	}

	private AsyncHttpClient getAsyncClient(String address) {
		AsyncHttpClient asyncHttpClient = new AsyncHttpClient();
		// Any address containing "https" gets a socket factory built on an empty keystore;
		// load(null, null) initialises it without loading any data.
		if (address.contains("https")) {
			try {
				KeyStore trustStore = KeyStore
						.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				SSLSocketFactory sf = new MySSLSocketFactory(trustStore);
				sf.setHostnameVerifier(MySSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				asyncHttpClient.setSSLSocketFactory(sf);
			} catch (KeyStoreException e) {
				e.printStackTrace();
			} catch (CertificateException e) {
				e.printStackTrace();
			} catch (UnrecoverableKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (KeyManagementException e) {
				e.printStackTrace();
			}

		}
		return asyncHttpClient;
	}

	private void getRouterSetting(String address, String configType) {
		// Does nothing once a failure or the last reply has nulled asyncClient. The counter goes
		// up before the GET, so it reflects requests issued rather than replies.
		if (asyncClient != null) {
			requestCounter++;
			asyncClient.get(mContext, address + configType,
					new MyAsyncHttpResponseHandler(configType));
		}
	}

	/**
	 * Acts only for devices with the internet feature. It fetches the internet page synchronously
	 * on a new thread; when the reply is non-null and non-empty it updates RouterSettings and
	 * sends ROUTER_SPEED_REFRESHED. A failed request sends nothing.
	 */
	public void refreshSpeed() {
		new Thread() {
			public void run() {
				boolean isSuccess = false;
				if (mDevice.features.internet) {
					String commandStr = "/mydlink/" + GET_INTERNET;
					String result = performRequestForRouter(commandStr);
					isSuccess = !TextUtils.isEmpty(result);
					if (isSuccess) {
						RouterSettings.Instance().updateInternet(result);
						routerHandler.sendMessage(routerHandler.obtainMessage(0,
								AppEnum.ROUTER_SPEED_REFRESHED));
					}
				}
			}
		}.start();
	}

	/**
	 * Blocks the calling thread: it logs in, then posts the test-mail fields with a 60000 ms
	 * timeout. It returns "" when login fails or the basic feature is off, otherwise the post's
	 * reply, and records error code 4 when that reply is "timeout".
	 */
	public String sendTestMail() {// 测试邮件结果
		String result = "";
		String address = genCommandString("");
		Loger.d("commandStr:" + address);
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		if (isLogin()) {
			if (mDevice.features.basic) {
				RouterSettings.Instance().getTestEmailNameValuePair(
						nameValuePair);
				result = RouterPostHelper.doPost(address
						+ "/goform/form_emailsetting", nameValuePair, 60000);
				if (result.equals("timeout")) {
					ErrorCodeUtil.setLastErrorCode(4);
					Loger.d("sendTestEmailByUrl->timeout");
				}
			}
		}
		return result;
	}

	/**
	 * Both wrappers discard the boolean from requestForReboot and run on the calling thread.
	 */
	public void reboot() {
		requestForReboot(false);
	}

	public void saveAndReboot() {
		requestForReboot(true);
	}

	/**
	 * With doSave, the changed groups are posted first, and the apply post is sent only if every
	 * one of their replies contained "ok"; otherwise ROUTER_ERROR is sent. The apply reply is only
	 * logged, so after a good save the result stays true. Without the basic feature nothing is
	 * applied and false is returned.
	 */
	public boolean requestForReboot(boolean doSave) {
		String address = genCommandString("");
		Loger.d("commandStr:" + address);
		boolean isSuccess = true;
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		if (doSave) {
			isSuccess &= saveSettings(address);
		}
		if (mDevice.features.basic) {
			if (isSuccess) {
				RouterSettings.Instance().getSaveAndRebootNameValuePair(
						nameValuePair);
				String postResult = RouterPostHelper.doPost(address
						+ "/goform/form_apply", nameValuePair);
				Loger.d("postResult = " + postResult);
				// Changed flags are cleared after the apply post, so the next save posts only
				// edits made after this point.
				RouterSettings.Instance().clearSettingsChanged();
			} else {
				Loger.d("requestForReboot->routerError");
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.ROUTER_ERROR));
			}
		} else {
			// Forces the result to false whatever the save returned.
			isSuccess &= false;
		}

		return isSuccess;
	}

	/**
	 * Posts, in a fixed order, each settings group whose changed flag is set and whose feature
	 * flag matches. A reply lacking "ok" makes the result false, but later groups are still
	 * posted. Each "timeout" reply records error code 4 and sends its own ROUTER_ERROR, so one
	 * save can send several.
	 */
	private boolean saveSettings(String address) {
		boolean isSuccess = true;
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		String postResult;
		if (RouterSettings.Instance().getNetworkChanged()
				&& mDevice.features.internet) {
			RouterSettings.Instance().getNetworkNameValuePair(nameValuePair);
			postResult = RouterPostHelper.doPost(address
					+ "/goform/form_network", nameValuePair);
			// A substring test, so any reply containing "ok" passes.
			isSuccess &= postResult.contains("ok");
			Loger.d("  config network :postResult = " + postResult
					+ " ,isSuccess = " + isSuccess);
			if (postResult.equals("timeout")) {
				ErrorCodeUtil.setLastErrorCode(4);

				Loger.d("saveSettings->networkChanged");
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.ROUTER_ERROR));
			}
		}
		if (RouterSettings.Instance().getWirelessChanged()
				&& mDevice.features.wifi2_4g) {
			RouterSettings.Instance().getWirelessNameValuePair(nameValuePair);
			postResult = RouterPostHelper.doPost(address
					+ "/goform/form_wireless", nameValuePair);
			isSuccess &= postResult.contains("ok");
			Loger.d("  config wireless :postResult = " + postResult
					+ " ,isSuccess = " + isSuccess);
			if (postResult.equals("timeout")) {
				ErrorCodeUtil.setLastErrorCode(4);
				Loger.d("saveSettings->wirelessChanged");
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.ROUTER_ERROR));
			}
		}
		if (RouterSettings.Instance().getWireless5gChanged()
				&& mDevice.features.wifi5g) {
			RouterSettings.Instance()
					.getWireless5gNameValuePair(nameValuePair);
			postResult = RouterPostHelper.doPost(address
					+ "/goform/form_wireless_5g", nameValuePair);
			isSuccess &= postResult.contains("ok");
			Loger.d("  config wireless 5g :postResult = " + postResult
					+ " ,isSuccess = " + isSuccess);
			if (postResult.equals("timeout")) {
				ErrorCodeUtil.setLastErrorCode(4);
				Loger.d("saveSettings->wireless5gChanged");
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.ROUTER_ERROR));
			}
		}
		if (RouterSettings.Instance().getMacFliterChanged()
				&& mDevice.features.basic) {
			RouterSettings.Instance().getMacFilterNameValuePair(nameValuePair);
			postResult = RouterPostHelper.doPost(address
					+ "/goform/form_macfilter", nameValuePair);
			isSuccess &= postResult.contains("ok");
			Loger.d("  config macfilter :postResult = " + postResult
					+ " ,isSuccess = " + isSuccess);
			if (postResult.equals("timeout")) {
				ErrorCodeUtil.setLastErrorCode(4);
				Loger.d("saveSettings->macFilterChanged");
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.ROUTER_ERROR));
			}
		}
		if (RouterSettings.Instance().getWlanAclChanged()
				&& mDevice.features.basic) {
			RouterSettings.Instance().getWlanAclNameValuePair(nameValuePair);
			postResult = RouterPostHelper.doPost(address
					+ "/goform/form_wlan_acl", nameValuePair);
			isSuccess &= postResult.contains("ok");
			Loger.d("  config wlanacl :postResult = " + postResult
					+ " ,isSuccess = " + isSuccess);
			if (postResult.equals("timeout")) {
				ErrorCodeUtil.setLastErrorCode(4);
				Loger.d("saveSettings->wlanAlcChanged");
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.ROUTER_ERROR));
			}
		}
		if (RouterSettings.Instance().getAdminChanged()
				&& mDevice.features.internet) {
			RouterSettings.Instance().getAdminNameValuePair(nameValuePair);
			postResult = RouterPostHelper.doPost(address
					+ "/goform/form_admin", nameValuePair);
			isSuccess &= postResult.contains("ok");
			Loger.d("  config admin :postResult = " + postResult
					+ " ,isSuccess = " + isSuccess);
			if (postResult.equals("timeout")) {
				ErrorCodeUtil.setLastErrorCode(4);
				Loger.d("saveSettings->adminChanged");
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.ROUTER_ERROR));
			}
		}
		// The only group not gated by a device feature flag.
		if (RouterSettings.Instance().getPortForwardingChanged()) {
			RouterSettings.Instance().getPortForwardingNameValuePair(
					nameValuePair);
			postResult = RouterPostHelper.doPost(address
					+ "/goform/form_portforwarding", nameValuePair);
			isSuccess &= postResult.contains("ok");
			Loger.d("  config portforwarding :postResult = " + postResult
					+ " ,isSuccess = " + isSuccess);
			if (postResult.equals("timeout")) {
				ErrorCodeUtil.setLastErrorCode(4);
				Loger.d("saveSettings->portForwardingChanged");
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.ROUTER_ERROR));
			}
		}
		if (RouterSettings.Instance().getEmailChanged()
				&& mDevice.features.basic) {
			RouterSettings.Instance().getEmailNameValuePair(nameValuePair);
			postResult = RouterPostHelper.doPost(address
					+ "/goform/form_emailsetting", nameValuePair);
			isSuccess &= postResult.contains("ok");
			Loger.d("  config email :postResult = " + postResult
					+ " ,isSuccess = " + isSuccess);
			if (postResult.equals("timeout")) {
				ErrorCodeUtil.setLastErrorCode(4);
				Loger.d("saveSettings->emailChanged");
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.ROUTER_ERROR));
			}
		}
		if (RouterSettings.Instance().getLogOptChanged()
				&& mDevice.features.basic) {
			RouterSettings.Instance().getLogOptNameValuePair(nameValuePair);
			postResult = RouterPostHelper.doPost(address
					+ "/goform/form_mydlink_log_opt", nameValuePair);
			isSuccess &= postResult.contains("ok");
			Loger.d("  config logopt :postResult = " + postResult
					+ " ,isSuccess = " + isSuccess);
			if (postResult.equals("timeout")) {
				ErrorCodeUtil.setLastErrorCode(4);
				Loger.d("saveSettings->logOptChanged");
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.ROUTER_ERROR));
			}
		}
		return isSuccess;
	}

	/**
	 * Blocking GET with 15-second connect and read timeouts; stale checking tests a pooled
	 * connection before reuse. It returns null when any of the four caught exceptions is thrown,
	 * so callers get null rather than an exception.
	 */
	private String performRequestForRouter(String operationString) {// 执行请求路由器
		String result = null;
		String commandStr = genCommandString(operationString);
		Loger.d("commandStr:" + commandStr);
		DefaultHttpClient client = HttpClientHelper.getClient(commandStr);
		HttpGet method = new HttpGet(commandStr);
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 15000); // 超时设置
		HttpConnectionParams.setStaleCheckingEnabled(client.getParams(), true);

		try {
			result = HttpClientHelper.getString(client, method);
			Loger.d("----------performRequestForRouter commandStr = "
					+ commandStr + "     -----result = " + result);
		} catch (NetAccessException e) {
			e.printStackTrace();
		} catch (ResponseNot200Exception e) {
			e.printStackTrace();
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (ResponseIsEmptyException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uses the same timeouts as performRequestForRouter but sends the parameters URL-encoded in a
	 * POST. Any exception, including a failed connection, leaves the result as "" rather than
	 * null.
	 */
	private String performPostWithParams(String operationString,
			List<NameValuePair> postParameters) {
		String commandStr = genCommandString(operationString);
		Loger.d("commandStr:" + commandStr);
		String result = "";
		DefaultHttpClient client = HttpClientHelper.getClient(commandStr);
		HttpPost request = new HttpPost(commandStr);
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000);
		HttpConnectionParams.setSoTimeout(client.getParams(), 15000); // 超时设置
		HttpConnectionParams.setStaleCheckingEnabled(client.getParams(), true);
		try {
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
					postParameters);
			request.setEntity(formEntity);
			HttpResponse response = client.execute(request);
			result = EntityUtils.toString(response.getEntity());
			Loger.d("----------isLogin result = " + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only stops the tunnel worker; a settings fetch already in progress keeps its client and
	 * callbacks.
	 */
	public void stopConnection() {
		if (mConnectionManager != null) {
			mConnectionManager.stopTunnelWorker();
		}
	}

	public void setRouterHandler(Handler routerHandler) {
		this.routerHandler = routerHandler;
	}

	/**
	 * Fetches DNS query history on a new thread and hands the reply, which is null on failure, to
	 * RouterSettings. It then sends recode as the message's what whether or not the request
	 * succeeded.
	 */
	public void queryHistory(final int recode) {
		new Thread() {
			@Override
			public void run() {
				String result1 = performRequestForRouter("/mydlink/"
						+ GET_DNSQUERY);
				RouterSettings.Instance().updateDnsQuery(result1);
				routerHandler
						.sendMessage(routerHandler.obtainMessage(recode));
			}
		}.start();
	}

	/**
	 * Forwards each listed failure state to routerHandler as the same AppEnum value; states not
	 * listed are only logged. CONNECT_SUCCESS instead resets errMsg and starts login and the
	 * fetch.
	 */
	private ConnectionManager.ManagerListener mConnectionListener = new ConnectionManager.ManagerListener() {

		@Override
		public void onStateChangeListener(AppEnum msg) {
			Loger.d("RouterController->onStateChangedListener->receive->" + msg);
			switch (msg) {
			case CONNECT_SUCCESS:
				errMsg = "";
				getAllSettingsOfRouter();
				break;
			case AIRPLANE_MODE:
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.AIRPLANE_MODE));
				break;
			case NO_INTERNET:
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.NO_INTERNET));
				break;
			case Tunnel_Establish_Time_Out:
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.Tunnel_Establish_Time_Out));
				break;
			case Tunnel_Maximum_Connections:
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.Tunnel_Maximum_Connections));
				break;
			case Tunnel_Msg_Not_Sent:
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.Tunnel_Msg_Not_Sent));
				break;
			case Tunnel_Device_Not_Ready:
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.Tunnel_Device_Not_Ready));
				break;
			case Tunnel_Unexpected_Content:
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.Tunnel_Unexpected_Content));
				break;
			case Tunnel_Invalid_Information_1:
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.Tunnel_Invalid_Information_1));
				break;
			case Tunnel_Establish_Fail:
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.Tunnel_Establish_Fail));
				break;
			}

		}
	};

	/**
	 * One instance per GET; it carries the page path so that the reply reaches the matching
	 * parser.
	 */
	private class MyAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
		private String configType;

		public MyAsyncHttpResponseHandler(String configType) {
			this.configType = configType;
		}

		/**
		 * Any request failure cancels all outstanding requests of the fetch. The empty catch also
		 * absorbs the exception raised when asyncClient has already been nulled by another
		 * callback.
		 */
		@Override
		public void onFailure(Throwable arg0) {
			try {
				asyncClient.cancelRequests(mContext, true);
				Loger.d("onFailure->routerError");
				synchronized (locker2) {
					// Sends ROUTER_COMMAND_TIMEOUT at most once until the next successful
					// connection, even when several requests fail together.
					if ("".equals(errMsg)) {
						routerHandler.sendMessage(routerHandler.obtainMessage(0,
								AppEnum.ROUTER_COMMAND_TIMEOUT));
						errMsg = "ROUTER_COMMAND_TIMEOUT";
					}
				}
			} catch (Exception e) {
			}

		}

		@Override
		public void onSuccess(String arg0) {
			Loger.v("configType = " + configType);

			boolean isSuccess = false;
			if (GET_NETWORK.equals(configType)) {
				isSuccess = RouterSettings.Instance().updateNetwork(arg0);
				Loger.d("isSuccess1 = " + isSuccess);
			} else if (GET_INTERNET.equals(configType)) {
				isSuccess = RouterSettings.Instance().updateInternet(arg0);
				Loger.d("isSuccess2 = " + isSuccess);
			} else if (GET_WIRELESS_PWD.equals(configType)) {
				// The reply text was decoded as ISO-8859-1, so encoding it back to those bytes and
				// decoding them as UTF-8 recovers multibyte text. For example, "é" sent as bytes
				// C3 A9 arrives as "Ã©" and becomes "é" again. If a charset is unsupported, the
				// text is parsed unchanged.
				try {
					arg0 = new String(arg0.getBytes("iso-8859-1"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				isSuccess = RouterSettings.Instance().updateWireless(arg0,mDevice.getDeviceModel());
				Loger.d("isSuccess3 = " + isSuccess);
			} else if (GET_WIRELESS_5G_PWD.equals(configType)) {
				try {
					arg0 = new String(arg0.getBytes("iso-8859-1"), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				isSuccess = RouterSettings.Instance().updateWireless5g(arg0, mDevice.getDeviceModel());
				Loger.d("isSuccess4 = " + isSuccess);
			} else if (GET_DHCPCLIENT.equals(configType)) {
				isSuccess = RouterSettings.Instance().updateDhcpClients(arg0);
				Loger.d("isSuccess5 = " + isSuccess);
			} else if (GET_ADMIN.equals(configType)) {
				isSuccess = RouterSettings.Instance().updateAdmin(arg0);
				Loger.d("isSuccess6 = " + isSuccess);
			} else if (GET_MACFILTER.equals(configType)) {
				isSuccess = RouterSettings.Instance().updateMacFilter(arg0);
				Loger.d("isSuccess7 = " + isSuccess);
			} else if (GET_WLANACL.equals(configType)) {
				isSuccess = RouterSettings.Instance().updateWlanAcl(arg0);
				Loger.d("isSuccess8 = " + isSuccess);
			} else if (GET_EMAIL.equals(configType)
					|| GET_EMAIL_PWD.equals(configType)) {
				// Both email paths share one parser.
				isSuccess = RouterSettings.Instance().updateEmail(arg0);
				Loger.d("isSuccess9 = " + isSuccess);
			} else if (GET_LOGOPT.equals(configType)) {
				isSuccess = RouterSettings.Instance().updateLogOpt(arg0);
				Loger.d("isSuccess10 = " + isSuccess);
			} else if (GET_DNSQUERY.equals(configType)) {
				isSuccess = RouterSettings.Instance().updateDnsQuery(arg0);
				Loger.d("isSuccess11 = " + isSuccess);
			} else if (GET_TRIGGEREVENTHISTORY.equals(configType)) {
				isSuccess = RouterSettings.Instance().updateTriggedEventHistory(arg0,mDevice.getDeviceModel());
				Loger.d("isSuccess12 = " + isSuccess);
			}
			// Each successful parse is counted. Once the count matches the number issued, change
			// flags are cleared, settings are saved, CONNECT_SUCCESS is sent, and the client is
			// dropped so no further GET goes out.
			if (isSuccess) {
				responseCounter++;
				Loger.d("responseCounter = " + responseCounter);
				synchronized (locker) {
					if (responseCounter != requestCounter)
						return;
				}
				RouterSettings.Instance().clearSettingsChanged();
				RouterSettings.Instance().saveSettings();
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.CONNECT_SUCCESS));
				asyncClient = null;
			} else {
				// A failed parse, or a path with no matching branch, cancels the rest of the
				// fetch, reports ROUTER_API_CHANGE and drops the client.
				asyncClient.cancelRequests(mContext, true);
				Loger.d("onSuccess->routerError");
				routerHandler.sendMessage(routerHandler.obtainMessage(0,
						AppEnum.ROUTER_API_CHANGE));
				asyncClient = null;
			}
		}
	}

}
