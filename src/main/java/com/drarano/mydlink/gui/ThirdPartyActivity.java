/*
 * Handles an intent that carries two encrypted, Base64-encoded extras: "arg2" holds the host,
 * token, app type id, mode and an optional result code, and "arg" holds the account, password and
 * device id. onCreate decrypts and splits both, finishing early when a required field is missing,
 * and then acts on the mode. In "liveview" mode it logs in through OpenApiHelper and requests the
 * device list. onApiResult chains the replies: the device list feeds a device-info query, and the
 * entry that matches deviceId becomes CameraData for the live-view fragment. If that device is not
 * a camera, the credentials are re-encoded and sent to the app registered for deviceType.
 */
package com.drarano.mydlink.gui;

import app.host.HostActivity;
import app.device.CameraData;
import android.util.Base64;
import config.LiteConfig;
import app.device.Device;
import event.EventBus;
import app.liveview.DeviceUtils;
import app.liveview.LiveviewFragment;
import app.log.TunnelSettings;
import app.model.AppInfo;
import app.model.Caption;
import app.model.TaskDetail;
import app.openapi.ApiCallback;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.openapi.UserAccount;
import session.CryptoUtil;
import app.session.SessionManager;
import app.tunnel.TunnelManager;
import ui.dialog.AbstractDialogFactory;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ThirdPartyActivity extends AbstractDialogFactory implements
		ApiCallback {
	private final String TAG = "ThirdPartyActivity";
	private Intent intent;
	private String account = null;
	private String password = null;
	private String deviceId = null;
	private OpenApiHelper openApiController;
	private TunnelManager tunnelController;
	private String host = null;
	private String token = null;
	private String deviceType = null;
	private String mode = null;
	private String resultCode = "";
	private ArrayList deviceList = null;
	private ArrayList deviceInfoList= null;
	private OpenApiHelper.AppEdition productType = OpenApiHelper.AppEdition.LITE_RETAIL;
	private LiveviewFragment liveviewFragment = null;
	private List listeners = new ArrayList();

	public static String encodeLoginUrl(String host, String fullname,
			String phone, String id, String resultCode) {
		String encodeStr = "";
		String decodeHost = host;
		if (host.contains("http://")) {
			decodeHost = host.replace("http://", "");
		}
		if (decodeHost.contains("https://")) {
			decodeHost = decodeHost.replace("https://", "");
		}

		String encodeHost = "";
		try {
			encodeHost = URLEncoder.encode(decodeHost, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String info = encodeHost + ";" + fullname + ";" + phone + ";" + id
				+ ";" + resultCode;

		try {
			encodeStr = Base64.encodeToString(CryptoUtil.encrypt(
					"SHARED_KEY_PLACEHOLDER", info).getBytes(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encodeStr;
	}

	/**
	 * Builds the "arg" payload: the account and password are URL-encoded, so a ';' inside them
	 * survives the split, while deviceId is added raw. A null account or password becomes "".
	 * onCreate requires exactly three fields.
	 */
	public static String encodeCredentials(String account, String password,
			String deviceId) {

		String encodeStr = "";

		if (account == null) {
			account = "";
		}

		if (password == null) {
			password = "";
		}

		String encodeAccount = "";
		String encodePassword = "";
		try {
			encodeAccount = URLEncoder.encode(account, "UTF-8");
			encodePassword = URLEncoder.encode(password, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String info = encodeAccount + ";" + encodePassword + ";" + deviceId;

		try {
			encodeStr = Base64.encodeToString(CryptoUtil.encrypt(
					"SHARED_KEY_PLACEHOLDER", info).getBytes(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return encodeStr;
	}

	/**
	 * The intent's action is actionName; the two payloads go into the "arg" and "arg2" extras,
	 * which onCreate reads back.
	 */
	public static Intent buildLaunchIntent(String actionName, String encodeInfo,
			String encodeLogin) {
		Intent intent = new Intent(actionName);
		Bundle bundle = new Bundle();
		bundle.putString("arg", encodeInfo);
		bundle.putString("arg2", encodeLogin);
		intent.putExtras(bundle);
		return intent;
	}

	@Override
	public void addFragmentListener(HostActivity.FragmentEventListener listener) {

		// Duplicates are ignored; equality is checked with equals.
		if (listeners.contains(listener)) {
			return;
		}

		listeners.add(listener);
	}

	@Override
	public void removeFragmentListener(HostActivity.FragmentEventListener listener) {
		HostActivity.FragmentEventListener ctl = null;
		Iterator it = this.listeners.iterator();
		// Finds the first listener equal to the argument and removes it; ctl is reset on each
		// miss, so it is non-null only when a match was found.
		while (it.hasNext()) {
			ctl = (HostActivity.FragmentEventListener) it.next();
			if (ctl.equals(listener)) {
				break;
			}
			ctl = null;
		}

		if (ctl != null) {
			listeners.remove(ctl);
		}

	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Every registered listener receives the result after the base class has handled it.
		Iterator it = listeners.iterator();
		while (it.hasNext()) {
			((HostActivity.FragmentEventListener) it.next()).onActivityResult(requestCode,
					resultCode, data);
		}
	}

	@Override
	public void onApiResult(int identifier, Object params) {
		try {

			OpenApiUtils.ApiResponse response = (OpenApiUtils.ApiResponse) params;

			// The response's error code is compared with the request ids passed to
			// getDeviceList(1007) and queryDeviceInfo(1008). A status other than 200 ends the
			// chain without any action.
			if (response.getErrorCode() == 1007) {
				TunnelSettings.logStageC(this.TAG, "onOpenApiRcv", "id_getDeviceList" + " " + response.getStatusCode());
				if (response.getStatusCode() == 200) {
					this.deviceList = (ArrayList) response.getData();
					getDataManager().put("id_getDeviceList",
							response.getData());
					// Each AppInfo becomes a Caption holding its session id, locale and user
					// agent, which is the input queryDeviceInfo takes.
					List openApiDeviceList = new ArrayList();

					for (int i = 0; i < this.deviceList.size(); i++) {
						AppInfo aInfo = (AppInfo) this.deviceList.get(i);
						Caption cDevice = new Caption();
						cDevice.setHint(aInfo.getSessionId());
						cDevice.setText(aInfo.getLocale());
						cDevice.setCode(aInfo.getUserAgent());
						openApiDeviceList.add(cDevice);
					}
					this.openApiController.queryDeviceInfo(
							openApiDeviceList, 1008);
				}
			} else if (response.getErrorCode() == 1008) {
				TunnelSettings.logStageC(TAG, "onCreate", "id_getDeviceInfo"
						+ " " + response.getStatusCode());
				if (response.getStatusCode() == 200) {
					this.deviceInfoList = (ArrayList) response.getData();
					getDataManager().put("id_getDeviceInfo",
							response.getData());
					TaskDetail taskDetail = null;
					// A linear search for the entry whose name equals the deviceId from "arg";
					// taskDetail stays null when no entry matches.
					for (int i = 0; i < deviceInfoList.size(); i++) {
						taskDetail = (TaskDetail) deviceInfoList.get(i);
						if (taskDetail.getName().equals(deviceId)) {
							break;
						}
						taskDetail = null;
					}

					CameraData camClientHack = DeviceUtils.buildCameraData(
							this, getDataManager(), taskDetail);
					if (camClientHack != null) {
						camClientHack.setActive(true);
						camClientHack.setPending(false);

						if (camClientHack.getSelectedCamera().getDeviceType() == Device.DeviceType.CAMERA_DEVICE) {// Camera
							TunnelSettings.logStageC(TAG, "onCreate",
									"CamLiveview");
							this.liveviewFragment
									.setCameraData(camClientHack);
						} else {
							// For a device that is not a camera, the hand-off happens only when
							// the account contains '@', the password is non-empty and deviceId is
							// exactly 8 characters; otherwise nothing happens.
							if (account != null && password != null
									&& deviceId != null) {
								if (!account.isEmpty()
										&& account.contains("@")
										&& !password.isEmpty()
										&& deviceId.length() == 8) {
									String encodeInfo = encodeCredentials(
											account, password, deviceId);
									// The login payload carries an empty token, type "lite", mode
									// "back" and result code "2"; this class's own onCreate would
									// read that as a request to show the second toast and finish.
									String encodeLogin = encodeLoginUrl(
											host, "", "lite", "back", "2");
									Intent intent = buildLaunchIntent(
											LiteConfig.findAppById(this, deviceType).className,
											encodeInfo, encodeLogin);
									this.startActivity(intent);
								}
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			TunnelSettings.logStageB(TAG, "onCreate", e.getMessage());
		}
	}

	@Override
	public void regLATCheckerListener(HostActivity.HostEventListener paramHostEventListener) {

	}

	@Override
	public void regFWCheckerListener(HostActivity.FirmwareCallback paramFirmwareCallback) {

	}

	@Override
	public void triggerFW(int identifier, Object params) {

	}

	@Override
	public void triggerLAT(int identifier, Object params) {

	}

	@Override
	public void unregFWCheckerListener() {

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.intent = this.getIntent();

		if (this.openApiController == null) {
			this.openApiController = new OpenApiHelper(this, this.productType);
		}

		// Makes this activity the receiver of the helper's responses, so onApiResult sees the 1007
		// and 1008 replies.
		this.openApiController.setCallback(this);
		this.getDataManager().put("id_openapi_ctrl", this.openApiController);

		if (this.tunnelController == null) {
			this.tunnelController = new TunnelManager(this);
		}

		this.getDataManager().put("id_tunnel_ctrl",
				this.tunnelController);
		EventBus.getInstance().register(this);

		try {
			final String encodedKey = this.intent.getStringExtra("arg2");

			if (TextUtils.isEmpty(encodedKey)) {
				this.finish();
				return;
			}

			// "arg2" is decoded from Base64, decrypted and split on ';'. It needs at least four
			// fields, and the app type id must be known to LiteConfig.
			final byte[] encodedKeyByte = Base64.decode(encodedKey, Base64.NO_WRAP);
			final String keyByte = new String(encodedKeyByte);
			String result = CryptoUtil
					.decrypt("SHARED_KEY_PLACEHOLDER",
							keyByte);

			if (TextUtils.isEmpty(result)) {
				this.finish();
				return;
			}

			String[] keys = result.split(";");
			if (keys == null || keys.length < 4) {
				this.finish();
				return;
			} else {
				this.host = URLDecoder.decode(keys[0], "UTF-8");
				this.token = keys[1];
				this.deviceType = keys[2];
				
				if (!LiteConfig.hasAppById(this, this.deviceType)) {
					this.finish();
					return;
				}
				
				this.mode = keys[3];
				if (TextUtils.isEmpty(this.mode)) {
					this.finish();
					return;
				}
				
				// Only a fifth field sets resultCode; otherwise it stays "", and the "back" mode
				// shows no toast.
				if (keys.length == 5) {
					this.resultCode = keys[4];
				}
			}

			final String encodedArg = this.intent.getStringExtra("arg");

			if (TextUtils.isEmpty(encodedArg)) {
				this.finish();
				return;
			}
			final byte[] encodedArgByte = Base64.decode(encodedArg, Base64.NO_WRAP);
			final String argByte = new String(encodedArgByte);

			result = CryptoUtil
					.decrypt("SHARED_KEY_PLACEHOLDER",
							argByte);

			if (TextUtils.isEmpty(result)) {
				this.finish();
				return;
			}
			keys = result.split(";");
			// "arg" must split into exactly three fields: account, password and device id.
			if (keys == null || keys.length != 3) {
				this.finish();
				return;
			} else {
				this.account = URLDecoder.decode(keys[0], "UTF-8");
				this.password = URLDecoder.decode(keys[1], "UTF-8");
				this.deviceId = keys[2];
			}

		} catch (Exception e) {
			// An exception is only logged, and execution continues to the mode handling below.
			e.printStackTrace();
			TunnelSettings.logStageB(TAG, "onCreate", e.getMessage());
		}

		// act on the requested mode
		if (this.mode.equals("liveview")) {
			if (TextUtils.isEmpty(this.host)) {
				this.finish();
				return;
			}
			if (TextUtils.isEmpty(this.deviceId)) {
				this.finish();
				return;
			}

			if (!TextUtils.isEmpty(this.token)) {
				TunnelSettings.logStageC(TAG, "onCreate", "token");
				UserAccount account = new UserAccount();
				account.setToken(this.token);
				account.setHost(this.host);

				this.openApiController.setAccount(account);
				this.openApiController.getDeviceList(1007);
			} else if (!TextUtils.isEmpty(this.account)
					&& !TextUtils.isEmpty(this.password)) {
				TunnelSettings.logStageC(TAG, "onCreate", "account password");
				UserAccount account = new UserAccount();
				account.setToken(this.token);
				account.setHost(this.host);
				account.setUsername(this.account);
				account.setPassword(this.password);

				this.openApiController.setAccount(account);
				this.openApiController.getDeviceList(1007);
			}
		} else if (this.mode.equals("back")) {
			// Result codes "1" and "2" each pick one of two toasts; any other code just finishes.
			if (this.resultCode.equals("1")) {
				Toast.makeText(
						this,
						this.getResources().getString(2131755528), Toast.LENGTH_SHORT)
						.show();
			} else if (this.resultCode.equals("2")) {
				Toast.makeText(this, this.getResources().getString(2131755529),
						Toast.LENGTH_SHORT).show();
			}
			this.finish();
		} else if (this.mode.equals("expired")) {
			// "expired" finishes only when there is no token; otherwise the activity stays open
			// with nothing requested.
			if (TextUtils.isEmpty(this.token)) {
				this.finish();
				return;
			}
		}
	}

	@Override
	public void onPageEvent(String paramString, Object paramObject) {

	}

	@Override
	public void onAppEvent(String paramString, Object paramObject) {

	}

	@Override
	protected Object createController() {
		return new SessionManager();
	}

	@Override
	protected Fragment createInitialFragment() {
		// The same LiveviewFragment instance is kept and returned, and it is the one onApiResult
		// later gives the CameraData to.
		if (this.liveviewFragment == null) {
			this.liveviewFragment = new LiveviewFragment();
		}
		return this.liveviewFragment;
	}

}
