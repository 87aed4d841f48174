/*
 * Holds one process-wide NVR session. init builds a ConnectionManager for the NVR device and
 * points it at the listener below. login connects it on a background thread. Each connection state
 * the manager reports becomes a Message with a numeric what code on the caller's Handler. The same
 * manager goes to the CameraController that setCurrentCamera builds and is exposed through
 * getters, so init must run before any other instance method. The controller also keeps an NVR
 * account and password given by the caller.
 */
package com.drarano.mydlinkbase.controller;

import android.content.Context;
import android.os.Handler;

import com.drarano.mydlinkbase.comm.ConnectionManager;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.NvrControlConnection;

public class NvrController {

	private Context mContext;
	/**
	 * Created lazily by getInstance and then returned to every caller.
	 */
	private static NvrController mInstance;

	private AdvancedDevice mNvrDevice;

	private ConnectionManager mConnectionManager;
	private AdvancedDevice mCurrentCamera;

	private Handler mConnectionHandler;
	private CameraController mCurrentCameraController;

	private String mNvrAccount;
	private String mNvrPassword;

	/**
	 * Private, so instances come only from getInstance.
	 */
	private NvrController() {
	};

	public static NvrController getInstance() {
		if (mInstance == null) {
			mInstance = new NvrController();
		}
		return mInstance;
	}

	/**
	 * Must run before login, stopConnection, setCurrentCamera and the getters that reach
	 * mConnectionManager, which stays null until here. Calling it again replaces the manager, but
	 * a CameraController built earlier was given the previous one.
	 */
	public void init(Context context, Handler mConnectionHandler,
			AdvancedDevice nvr) {
		this.mContext = context;
		this.mNvrDevice = nvr;
		this.mConnectionHandler = mConnectionHandler;
		this.mConnectionManager = new ConnectionManager(mContext,
				this.mNvrDevice);
		this.mConnectionManager.setListener(mConnnectionListener);
	}

	public void login() {
		// Re-registers the listener before each connect, so events come back here even if the
		// manager, which getConnectionManager exposes, was given another listener since init.
		mConnectionManager.setListener(mConnnectionListener);
		// connect runs on a new thread, so login returns at once and the outcome arrives only
		// through the listener.
		new Thread() {

			public void run() {
				mConnectionManager.connect();
			}
		}.start();
	}

	public void stopConnection() {
		this.mConnectionManager.stopStream(true);
	}

	public int getConnectTypeValue() {
		return this.mConnectionManager.getConnectTypeValue();
	}

	public NvrControlConnection getNvrControlConnection() {
		return this.mConnectionManager.getNvrControlConnection();
	}

	// Forwards connection state changes to the UI handler
	private ConnectionManager.ManagerListener mConnnectionListener = new ConnectionManager.ManagerListener() {

		@Override
		public void onStateChangeListener(AppEnum mActionType) {

			Loger.d("OnErrorGen " + mActionType);
			// Each state becomes a message whose obj is the same AppEnum and whose what groups it.
			// 0 covers CONNECT_SUCCESS and the general errors, such as NVR_ERROR, DEVICE_OFFLINE
			// and VERIFY_FAIL. 1 covers SignIn_Login_Fail_1 and Tunnel_Msg_Not_Sent. 2 covers the
			// tunnel timeout, unexpected content and establish failure. 3 covers device-not-ready
			// and invalid information. Any other state is only logged above. mConnectionHandler
			// must already be set by init when a state arrives.
			switch (mActionType) {
			case NVR_ERROR:

				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						0, AppEnum.NVR_ERROR));

				break;
			case CONNECT_SUCCESS:

				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						0, AppEnum.CONNECT_SUCCESS));

				break;
			case SignIn_Login_Fail_1:
				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						1, AppEnum.SignIn_Login_Fail_1));

				break;
			case Tunnel_Establish_Time_Out:
				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						2, AppEnum.Tunnel_Establish_Time_Out));

				break;

			case AIRPLANE_MODE:
				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						0, AppEnum.AIRPLANE_MODE));

				break;

			case NO_INTERNET:
				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						0, AppEnum.NO_INTERNET));

				break;
			case Tunnel_Maximum_Connections:

				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						0, AppEnum.Tunnel_Maximum_Connections));

				break;

			case DEVICE_OFFLINE:
				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						0, AppEnum.DEVICE_OFFLINE));
				break;

			case DEVICE_REMOVED:
				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						0, AppEnum.DEVICE_REMOVED));

				break;

			case Tunnel_Server_Full:

				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						0, AppEnum.Tunnel_Server_Full));

				break;
			case Tunnel_Msg_Not_Sent:
				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						1, AppEnum.Tunnel_Msg_Not_Sent));

				break;

			case Tunnel_Unexpected_Content:
				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						2, AppEnum.Tunnel_Unexpected_Content));

				break;

			case Tunnel_Device_Not_Ready:
				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						3, AppEnum.Tunnel_Device_Not_Ready));

				break;

			case Tunnel_Invalid_Information_1:
				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						3, AppEnum.Tunnel_Invalid_Information_1));

				break;

			case Tunnel_Establish_Fail:
				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						2, AppEnum.Tunnel_Establish_Fail));

				break;
			case VERIFY_FAIL:
				mConnectionHandler.sendMessage(mConnectionHandler.obtainMessage(
						0, AppEnum.VERIFY_FAIL));

				break;
			default:
				break;
			}

		}
	};

	public void setCurrentCamera(AdvancedDevice mCurrentCamera) {
		this.mCurrentCamera = mCurrentCamera;
		// Builds a fresh CameraController on the shared manager on every call, so a controller
		// obtained earlier from getCurrentCameraController still refers to the previous camera.
		mCurrentCameraController = new CameraController(mContext,
				mConnectionManager, this.mCurrentCamera);

	}

	public AdvancedDevice getCurrentCamera() {
		return this.mCurrentCamera;
	}

	public ConnectionManager getConnectionManager() {
		return this.mConnectionManager;
	}

	public CameraController getCurrentCameraController() {
		return this.mCurrentCameraController;
	}

	/**
	 * Stored as given; in this class they are read only through the two getters.
	 */
	public void setNvrAuth(String account, String password) {
		this.mNvrAccount = account;
		this.mNvrPassword = password;
	}

	public String getNvrAccount() {
		return this.mNvrAccount;
	}

	public String getNvrPassword() {
		return this.mNvrPassword;
	}
}
