/*
 * Runs one device's connection from start to stop. It checks the network, then opens or reuses a
 * tunnel through TunnelWorker, or goes straight to a local device's address. When the tunnel
 * reports ready it picks an IP and port and then streams video and audio, loops camera snapshots,
 * or, for routers, just reports success. Tunnel callbacks enter through tunnelWorkerListener.
 * Streaming work runs on a ConnectThread, snapshots on a shared HandlerThread, and a TimeCounter
 * thread bounds relay connects. Results reach the single ManagerListener as AppEnum codes, and
 * stream profiles and the audio codec flag stay cached on the AdvancedDevice until
 * stopStream(true) clears them.
 */
package com.drarano.mydlinkbase.comm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.drarano.mydlink.TunnelWorker;
import com.drarano.mydlink.TunnelWorker.ConnType;
import com.drarano.mydlink.TunnelWorker.TunnelConnState;
import com.drarano.mydlink.TunnelWorker.TunnelConnType;
import com.drarano.mydlink.TunnelWorker.TunnelErrorCode;
import com.drarano.mydlink.entity.Device;
import com.drarano.mydlink.exception.NetAccessException;
import com.drarano.mydlink.exception.Response401Exception;
import com.drarano.mydlink.exception.ResponseNot200Exception;
import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.HttpClientHelper;
import com.drarano.mydlinkbase.controller.NvrController;
import com.drarano.mydlinkbase.entity.AdvancedDevice;
import com.drarano.mydlinkbase.entity.AdvancedDevice.AudioState;
import com.drarano.mydlinkbase.entity.AdvancedDevice.DeviceType;
import com.drarano.mydlinkbase.entity.AdvancedDevice.ResolutionType;
import com.drarano.mydlinkbase.entity.AppEnum;
import com.drarano.mydlinkbase.entity.ProfileInfo;
import com.drarano.mydlinkbase.media.AVPlayer;
import com.drarano.mydlinkbase.media.AVPlayer.PlayMode;
import com.drarano.mydlinkbase.parameterized.CameraType;
import com.drarano.mydlinkbase.util.CommonUtils;
import com.drarano.mydlinkbase.util.DlinkUtils;
import com.drarano.mydlinkbase.util.Loger;
import com.drarano.mydlinkbase.util.NvrControlConnection;
import com.drarano.mydlinkbase.util.PhoneStateUtil;
import com.drarano.mydlinkbase.util.RememberResolutionUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class ConnectionManager {
	/**
	 * Message code for the thumbnail loop. Each time ThumbnailHandler handles it, one snapshot is
	 * fetched and the message is sent again after GET_THUMBNAIL_INTEVAL.
	 */
	public static final int MSG_GET_NEXT_THUMBNAIL = 1;
	public static final int MSG_GET_THUMBNAIL_FAIL = 2;
	public static final int MSG_GET_THUMBNAIL_SUCCESS = 2;
	/**
	 * Delay in milliseconds between two snapshot fetches, so a running thumbnail loop asks for
	 * about one image per second.
	 */
	private static final int GET_THUMBNAIL_INTEVAL = 1000;
	protected static final String IPCAM_SNAPSHOT_API = "/image/jpeg.cgi";
	protected static final String IPCAM_SNAPSHOT_DIGEST_API = "/image2/jpeg.cgi";
	/**
	 * Used twice: ConnectThread makes at most this many streaming attempts, and updateDeviceThumb
	 * stops thumbnails once its failure count goes above it (on the fourth failure).
	 */
	private static final int MAX_FAILED_COUNT = 3;
	/**
	 * Built in both constructors and kept for the manager's whole life. connect, the thumbnail
	 * loop and the address helpers all read its connType and tunnel ports.
	 */
	private TunnelWorker tunnelWorker = null;
	/**
	 * Null when the two-argument constructor is used. Camera connects then return early in
	 * connectThumbOrStream, and the streaming branch of ConnectThread.run also reads it.
	 */
	private AVPlayer mPlayer = null;
	private AdvancedDevice device;
	private ConnectThread connectThread;
	private Context context;
	public static final int VALUE_720_P_HD = 1080;
	/**
	 * Set only when a relay tunnel becomes ready. It is cleared either by a CONNECT_SUCCESS
	 * through connectListener or by stopStream.
	 */
	private TimeCounter timeCounter;

	/**
	 * Written by stopThumbnail and read on the thumbnail HandlerThread. In this class only
	 * setStopThumbnail turns it back to false, so it must be reset before thumbnails can run
	 * again.
	 */
	private boolean stopThumbnail = false;
	/**
	 * While true, onConnected ignores ready-tunnel callbacks and reused tunnels, so nothing
	 * streams even though connect() still runs its checks.
	 */
	private boolean stopFlag = false;

	public boolean isStopFlag() {
		return stopFlag;
	}

	public void setStopFlag(boolean stopFlag) {
		this.stopFlag = stopFlag;
	}

	/**
	 * Internal sink for ConnectThread results. A CONNECT_SUCCESS stops the relay TimeCounter
	 * first, so a stream that arrives before the deadline cancels the pending
	 * Tunnel_Establish_Time_Out, and then every code goes on to the outer listener.
	 */
	private ConnectListener connectListener = new ConnectListener() {

		@Override
		public void onListener(final AppEnum errorCode, DeviceType deviceType) {
			if (errorCode == AppEnum.CONNECT_SUCCESS) {
				if (timeCounter != null) {
					Loger.d("timeCounter stop...");
					timeCounter.stopCounting();
					timeCounter = null;

				}
			}
			if (listener != null)
				listener.onStateChangeListener(errorCode);
		}
	};

	/**
	 * Callback for every state change this manager reports. It may be called from background
	 * threads such as ConnectThread, the audio thread, TimeCounter and the thumbnail
	 * HandlerThread, so implementations must not assume the UI thread.
	 */
	public static interface ManagerListener {
		public void onStateChangeListener(final AppEnum errorCode);
	}

	/**
	 * Registered with the tunnel in connectByVersion and resetTunnelWorkerListener, and removed in
	 * stopTunnelWorker and after a failed thumbnail probe. It routes each tunnel state to
	 * onConnected, onClosed or onErrored.
	 */
	TunnelWorker.OnTunnelWorkerListener tunnelWorkerListener = new TunnelWorker.OnTunnelWorkerListener() {

		@Override
		public void onTunnelState(Device device,
				TunnelConnState connectionState, TunnelConnType connectionType,
				TunnelErrorCode errorCode) {
			Loger.d("RELAY_CALLBACK", "The device no is "
					+ device.getMydlinkno()
					+ " and connection state is "
					+ connectionState
					+ " and connection type is "
					+ connectionType
					+ " and error code is " + errorCode);
			// Any state other than ready, closed or error is only logged.
			switch (connectionState) {
			case TUNNEL_CONN_STATE_READY:
				ConnectionManager.this.onConnected(device, connectionType,
						errorCode);
				break;
			case TUNNEL_CONN_STATE_CLOSED:
				ConnectionManager.this.onClosed(device, connectionType,
						errorCode);
				break;
			case TUNNEL_CONN_STATE_ERROR:
				ConnectionManager.this.onErrored(device, connectionType,
						errorCode);
				break;
			default:
				break;
			}
		}

		// Device info callbacks are received but not used.
		@Override
		public void onDeviceInfo(Device device) {

		}
	};

	/**
	 * Builds a manager without a player. This is enough for routers and NVRs, whose paths never
	 * read mPlayer on connect; camera connects return early without one.
	 */
	public ConnectionManager(Context context, AdvancedDevice device) {
		tunnelWorker = new TunnelWorker();
		this.device = device;
		this.context = context;
	}

	/**
	 * Builds a manager whose player decides between streaming and snapshots and receives snapshot
	 * messages on its handler.
	 */
	public ConnectionManager(Context context, final AVPlayer player,
			AdvancedDevice device) {
		tunnelWorker = new TunnelWorker();
		mPlayer = player;
		this.device = device;
		this.context = context;
	}

	public AVPlayer getPlayer() {
		return mPlayer;
	}

	public TunnelWorker getTunnelWorker() {
		return tunnelWorker;
	}

	public void setDevice(AdvancedDevice device) {
		this.device = device;
	}

	/**
	 * Synchronized so that two callers cannot start two connects at once. Nothing happens unless
	 * setListener was called first, because every outcome, including the offline cases, is
	 * reported through that listener.
	 */
	public synchronized void connect() {
		Loger.d("connection", "Start connect device ");
		if (listener != null) {

			// With no internet, airplane mode is reported separately from a plain lack of
			// connectivity, and no tunnel is attempted.
			if (PhoneStateUtil.hasInternet(context) != true) { // no Internet
				if (PhoneStateUtil.isAirplaneModeOn(context)) {
					listener.onStateChangeListener(AppEnum.AIRPLANE_MODE);
				} else {
					listener.onStateChangeListener(AppEnum.NO_INTERNET);
				}
			} else if (device.isLocalDevice()) { // if is local connection
				// A local device skips the tunnel completely. Its stored local IP and port go
				// straight to connectThumbOrStream as a local connection.
				String ip = device.getLocalIP();
				int port = device.getLocalPort();
				connectThumbOrStream(device, TunnelConnType.TUNNEL_CONN_TYPE_LOCAL, ip, port);
			} else if (9999999 < device.getMydlinkno()
					&& device.getMydlinkno() < 99999999
					&& device.getMac().length() == 12) { // check is valid
															// information of
															// mydlinkno and mac
				connectByVersion();

			} else { // invalid information
				// Reached when the device number is outside 10000000 to 99999998 or the MAC string
				// is not exactly 12 characters. For example, number 1234567 fails the lower bound,
				// and no tunnel is created.
				listener.onStateChangeListener(AppEnum.Tunnel_Unexpected_Content);
			}
		}
	}

	/**
	 * Starts a tunnel only when the worker is still INIT. An existing LOCAL, REMOTE or RELAY
	 * tunnel is reused by calling onConnected directly with a null error code. In the UNKNOW state
	 * nothing happens.
	 */
	private void connectByVersion() {
		if (tunnelWorker != null) {
			ConnType connType = tunnelWorker.connType();
			switch (connType) {
			case INIT:
				if (device.getDeviceType() == DeviceType.CAMERA_DEVICE) {
					// Multiple tunnels are turned on only for cameras. onConnected and
					// initAudioStateIp later pick ports from getMultiTunnel when the tunnel
					// supports it.
					tunnelWorker.enableMultiTunnel(true);
				}
				// The listener and device are handed over before createTunnel, so the ready or
				// error callback for this tunnel reaches this manager.
				tunnelWorker.setTunnelWorkerListener(tunnelWorkerListener);
				tunnelWorker.setDevice(device);
				tunnelWorker.createTunnel();
				break;
			case LOCAL:
				onConnected(device, TunnelConnType.TUNNEL_CONN_TYPE_LOCAL, null);
				break;
			case REMOTE:
				onConnected(device, TunnelConnType.TUNNEL_CONN_TYPE_REMOTE,
						null);
				break;
			case RELAY:
				onConnected(device, TunnelConnType.TUNNEL_CONN_TYPE_RELAY, null);
				break;
			}
		}
	}

	/**
	 * Registers the listener again after stopTunnelWorker removed it, for a manager that is reused
	 * on the same worker.
	 */
	public void resetTunnelWorkerListener() {
		tunnelWorker.setTunnelWorkerListener(tunnelWorkerListener);
	}

	/**
	 * Picks the address for the tunnel type that became ready and hands it to the router or
	 * stream/thumbnail path. It is called both from tunnel callbacks and from connectByVersion
	 * when a tunnel already exists.
	 */
	private void onConnected(Device device, TunnelConnType connectionType,
			TunnelErrorCode errorCode) {
		if (!stopFlag) {
			String ip = "";
			int port = 0;
			int version = android.os.Build.VERSION.SDK_INT;
			switch (connectionType) {
			case TUNNEL_CONN_TYPE_LOCAL:
				Loger.d("**********Local connection available***********");
				ip = device.getLocalIP();
				port = tunnelWorker.getTunnel(1);
				break;
			case TUNNEL_CONN_TYPE_REMOTE:
				Loger.d("**********Remote connection available***********");
				ip = device.getUpnpIP();
				port = tunnelWorker.getTunnel(1);
				break;
			case TUNNEL_CONN_TYPE_RELAY:
				Loger.d("**********Relay connection available***********");
				// A relay tunnel is reached through the loopback address, and only the port
				// differs.
				ip = "127.0.0.1";
				port = tunnelWorker.getTunnel(1);
				// Starts the relay deadline. SDK_INT above 4 allows 60 one-second ticks and older
				// versions 15, after which Tunnel_Establish_Time_Out is reported unless a
				// CONNECT_SUCCESS stopped the counter first.
				timeCounter = new TimeCounter(version > 4 ? 60 : 15);
				timeCounter.start();
				// With multiple tunnels, the relay port from getMultiTunnel(1, 1) replaces the one
				// from getTunnel(1) read just above.
				if (tunnelWorker.isSupportMultiTunnel()) {
					port = tunnelWorker.getMultiTunnel(1, 1);
				}
				break;
			default:
				break;
			}
			// The cast relies on the tunnel being given an AdvancedDevice, as connectByVersion
			// does with this.device.
			AdvancedDevice tempDevice = (AdvancedDevice) device;
			// Routers need no media connection, so success is reported at once through
			// connectListener. That also stops a relay TimeCounter started above.
			if (tempDevice.getDeviceType() == DeviceType.ROUTER_DEVICE) {
				connectListener.onListener(AppEnum.CONNECT_SUCCESS,
						DeviceType.ROUTER_DEVICE);
			} else {
				connectThumbOrStream(tempDevice, connectionType, ip, port);
			}
		}
	}

	/**
	 * Chooses the media work for a ready address. Cameras follow the player's mode, and all other
	 * device types open a ConnectThread.
	 */
	private void connectThumbOrStream(AdvancedDevice tempDevice,
			TunnelConnType connectionType, String ip, int port) {
		int version = android.os.Build.VERSION.SDK_INT;
		Loger.d("**********connection IP:" + ip + "***********");
		Loger.d("**********connection PORT:" + port + "***********");
		// Relay connections are skipped on SDK versions 4 and lower.
		if (DeviceType.CAMERA_DEVICE == tempDevice.getDeviceType()) {
			if ((version <= 4 && connectionType == TunnelConnType.TUNNEL_CONN_TYPE_RELAY)
					|| mPlayer == null) {
				return;
			}
			// Play modes other than STREAMING and THUMBNAIL start nothing.
			PlayMode playMode = mPlayer.getPlayMode();
			if (PlayMode.STREAMING == playMode) {
				connectForStream(tempDevice, ip, port);
			} else if (PlayMode.THUMBNAIL == playMode) {
				connectForThumb(tempDevice, ip, port);
			}
		} else if ((version <= 4 && connectionType == TunnelConnType.TUNNEL_CONN_TYPE_RELAY)) {
			return;
		} else {
			// Non-camera devices always go to ConnectThread, where NVRs take the nvrConnect
			// branch.
			connectForStream(tempDevice, ip, port);
		}
	}

	/**
	 * Turns tunnel error codes into AppEnum values for the listener. Both relay-server connect
	 * failure codes map to Tunnel_Establish_Fail, and codes not listed are dropped without a
	 * callback.
	 */
	private void onErrored(final Device device, TunnelConnType connectionType,
			TunnelErrorCode errorCode) {
		if (listener != null) {
			switch (errorCode) {
			case TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER:
				Loger.d("ConnectionManager onErrored",
						"---->Tunnel_Establish_Fail");
				listener.onStateChangeListener(AppEnum.Tunnel_Establish_Fail);
				break;
			case TUNNEL_ERROR_CODE_DEVICE_NOT_READY:
				Loger.d("ConnectionManager onErrored",
						"---->Tunnel_Device_Not_Ready");
				listener.onStateChangeListener(AppEnum.Tunnel_Device_Not_Ready);
				break;
			case TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT:
				Loger.d("ConnectionManager onErrored",
						"---->Tunnel_Msg_Not_Sent");
				listener.onStateChangeListener(AppEnum.Tunnel_Msg_Not_Sent);
				break;
			case TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1:
				Loger.d("ConnectionManager onErrored",
						"---->Tunnel_Invalid_Information_1");
				listener.onStateChangeListener(AppEnum.Tunnel_Invalid_Information_1);
				break;
			case TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT:
				Loger.d("ConnectionManager onErrored",
						"---->Tunnel_Unexpected_Content");
				listener.onStateChangeListener(AppEnum.Tunnel_Unexpected_Content);
				break;
			case TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL:
				Loger.d("ConnectionManager onErrored",
						"---->Tunnel_Establish_Fail");
				listener.onStateChangeListener(AppEnum.Tunnel_Establish_Fail);
				break;
			case TUNNEL_ERROR_CODE_CONNECT_TIMEOUT:
				Loger.d("ConnectionManager onErrored",
						"---->2: Tunnel_Establish_Time_Out");
				listener.onStateChangeListener(AppEnum.Tunnel_Establish_Time_Out);
				break;
			case TUNNEL_ERROR_CODE_RELAY_SERVER_FULL:
				Loger.d("ConnectionManager onErrored",
						"---->Tunnel_Server_Full");
				listener.onStateChangeListener(AppEnum.Tunnel_Server_Full);
				break;
			case TUNNEL_ERROR_CODE_MAX_USERS:
				Loger.d("ConnectionManager onErrored",
						"---->Tunnel_Maximum_Connections");
				listener.onStateChangeListener(AppEnum.Tunnel_Maximum_Connections);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Every tunnel close, whatever its type or error code, is reported to the listener as a
	 * connect timeout.
	 */
	private void onClosed(final Device device, TunnelConnType connectionType,
			TunnelErrorCode errorCode) {
		// time out
		if (listener != null) {
			Loger.d("VideoParseThread", "---->3: Tunnel_Establish_Time_Out");
			listener.onStateChangeListener(AppEnum.Tunnel_Establish_Time_Out);
		}
	}

	/**
	 * One-shot watchdog for relay connects. It counts seconds on its own thread and reports
	 * Tunnel_Establish_Time_Out once when it reaches maxValue.
	 */
	private class TimeCounter extends Thread {
		private int maxValue;
		private volatile boolean running = true;
		private ManagerListener mListener;

		/**
		 * Takes the manager's listener at construction, so a later setListener does not change who
		 * receives this counter's timeout.
		 */
		public TimeCounter(int maxCnt) {
			maxValue = maxCnt;
			mListener = listener;
		}

		/**
		 * Clears running and interrupts the sleep so the loop ends promptly. It also drops the
		 * listener so no timeout is delivered afterwards.
		 */
		public void stopCounting() {
			Loger.d("stopCounting");
			running = false;
			interrupt();
			mListener = null;
		}

		/**
		 * Loops once per second until stopped or timed out. With maxValue 60 the timeout fires on
		 * the 60th tick, about a minute after start.
		 */
		@Override
		public void run() {
			int cnt = 0;
			while (running) {

				try {

					sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// The tick is counted even when sleep was cut short by an interrupt. running is
				// already false in that case, so the loop still ends after this pass.
				cnt++;
				Loger.d("count = " + cnt);
				if (cnt >= maxValue) {
					running = false;
					Loger.d("TimeCounter timeout");
					try {
						Loger.d("VideoParseThread",
								"---->1: Tunnel_Establish_Time_Out");
						// The call sits in a try block, so any failure here, including a listener
						// already cleared by stopCounting, only ends this thread after the stack
						// trace.
						mListener
								.onStateChangeListener(AppEnum.Tunnel_Establish_Time_Out);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					Loger.d("send listener msg");

				}
			}
		}
	}

	/**
	 * Internal result callback used between ConnectThread and the manager. Its constants are the
	 * values getConnectTypeValue returns, with NO_CONNECT matching its default of 0.
	 */
	public static interface ConnectListener {
		int NO_CONNECT = 0;
		int LOCAL_MODE = 2;
		int REMOTE_MODE = 4;
		int RELAY_MODE = 8;

		public void onListener(AppEnum msg, DeviceType deviceType);
	}

	/**
	 * The new thread becomes the one that getVideoStream, getAudioStream, getNvrControlConnection
	 * and stopStream act on.
	 */
	private void connectForStream(AdvancedDevice tempDevice, String ip, int port) {
		connectThread = new ConnectThread(tempDevice, ip, port);
		connectThread.start();
	}

	private void connectForThumb(AdvancedDevice tempDevice, String ip, int port) {
		String urlFormat = "http://%s:%d";
		String thumbnailUrl = String.format(urlFormat, ip, port);
		DefaultHttpClient client = HttpClientHelper.getHttpClient(tempDevice);
		InputStream is = null;
		boolean isStartThumnail = true;
		try {
			is = HttpClientHelper.getStream(client, new HttpGet(thumbnailUrl));
			// Only reachability matters here. The returned stream is closed at once, and any
			// exception counts as failure.
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} catch (Exception ex) {
			// An unreachable camera is reported as a timeout, and the tunnel is stopped and
			// detached from this manager so no more callbacks arrive. The snapshot loop is then
			// not started.
			if (tunnelWorker != null) {
				Loger.d("RelayConnection",
						"----------Stop tuneel is called and notify is ture---------");
				if (listener != null) {
					listener.onStateChangeListener(AppEnum.Tunnel_Establish_Time_Out);
				}
				tunnelWorker.stopTunnel(true);
				tunnelWorker.removeTunnelWorkerListener(tunnelWorkerListener);
				isStartThumnail = false;
			}
			ex.printStackTrace();
		}
		if (thumbnailUrl != null && isStartThumnail) {
			// The single HandlerThread is started on first use only, because a Java thread cannot
			// be started twice. Later calls reuse its looper.
			if (!mThumbnailThread.isAlive()) {
				mThumbnailThread.start();
			}
			// Each call builds a fresh handler bound to the shared looper and queues the first
			// fetch at once. The field keeps only the newest handler for stopThumbnail.
			thumbnailHandler = new ThumbnailHandler(
					mThumbnailThread.getLooper(), tempDevice, thumbnailUrl);
			thumbnailHandler.sendEmptyMessage(MSG_GET_NEXT_THUMBNAIL);
		}
	}

	/**
	 * One background looper per manager on which all snapshot fetches run, which keeps blocking
	 * HTTP calls off the caller's thread.
	 */
	private HandlerThread mThumbnailThread = new HandlerThread("thumbnail");

	/**
	 * Runs the snapshot loop for one device and base URL on the thumbnail looper. mStartThumbnail
	 * records whether at least one fetch has happened.
	 */
	private class ThumbnailHandler extends Handler {

		private Device mDevice = null;
		private String mUrl = null;
		private boolean mStartThumbnail = false;

		public ThumbnailHandler(Looper looper, Device tempDevice,
				String thumbnailUrl) {
			super(looper);
			mDevice = tempDevice;
			mUrl = thumbnailUrl;
		}

		/**
		 * Returns false when no fetch has run yet, and then leaves the queue untouched. In that
		 * case the outer stopThumbnail flag alone keeps the queued first message from fetching.
		 */
		public boolean stopThumbnail() {
			boolean success = true;
			if (mStartThumbnail) {
				removeMessages(MSG_GET_NEXT_THUMBNAIL);
			} else {
				// the thumbnail is not started yet, so return false
				success = false;
			}
			return success;
		}

		/**
		 * Overrides dispatchMessage, so only MSG_GET_NEXT_THUMBNAIL is handled and other message
		 * codes are ignored.
		 */
		@Override
		public void dispatchMessage(Message msg) {
			switch (msg.what) {
			case MSG_GET_NEXT_THUMBNAIL:
				if (!stopThumbnail) {
					Loger.d("getThumbnail", "getting the thumbnail... and the url is "
							+ mUrl);
					// Fetches only while the tunnel is in an established state. Once the worker
					// goes back to INIT or UNKNOW the loop stops rescheduling and ends.
					if ((tunnelWorker.connType() != TunnelWorker.ConnType.INIT && tunnelWorker
							.connType() != TunnelWorker.ConnType.UNKNOW)) {
						updateDeviceThumb((AdvancedDevice) mDevice, mUrl);
						mStartThumbnail = true;
						// Each fetch queues the next one after one second, and the chain breaks
						// when the stop flag is set, the tunnel state check fails, or the pending
						// message is removed.
						sendEmptyMessageDelayed(MSG_GET_NEXT_THUMBNAIL,
								GET_THUMBNAIL_INTEVAL);
					} else {
						Loger.d("getThumbnail",
								mDevice.getDeviceName()
										+ " thumbnail is stopped before so return");
					}
				}
				break;

			}

		}
	}

	/**
	 * Most recently created snapshot handler, or null before any thumbnail connect.
	 */
	private ThumbnailHandler thumbnailHandler;

	/**
	 * Returns null until a streaming connect has created a ConnectThread, and again after
	 * stopStream. The stream itself stays null until videoConnect succeeds.
	 */
	public InputStream getVideoStream() {
		return connectThread == null ? null : connectThread.getVideoStream();
	}

	public InputStream getAudioStream() {
		return connectThread == null ? null : connectThread.getAudioStream();
	}

	/**
	 * Synchronized with connect. It always stops the ConnectThread and the relay TimeCounter. With
	 * isCloseTunnel it also forgets cached stream facts and shuts the tunnel, so the next connect
	 * fetches profiles again.
	 */
	public synchronized void stopStream(boolean isCloseTunnel) {
		if (connectThread != null) {
			connectThread.stopRunning();
			connectThread = null;
		}
		if (timeCounter != null) {
			timeCounter.stopCounting();
			timeCounter = null;
		}
		if (isCloseTunnel) {
			// The profile list and G711 flag describe the stream behind this tunnel, so they are
			// cleared together with it. Otherwise getNewVideoStream and audioConnect would reuse
			// stale values.
			clearDeviceRememberdStates();
			stopTunnelWorker();
		}
	}

	private void clearDeviceRememberdStates() {
		device.setProfileInfos(null);
		device.setAudioTypeIsG711(false);
	}

	/**
	 * Stops the tunnel and detaches this manager's listener. Call resetTunnelWorkerListener before
	 * using the same worker again.
	 */
	public synchronized void stopTunnelWorker() {
		if (tunnelWorker != null) {
			tunnelWorker.stopTunnel(false);
			tunnelWorker.removeTunnelWorkerListener(tunnelWorkerListener);
		}
	}

	/**
	 * Single receiver of all outward state changes. It must be set before connect() and before
	 * ConnectThread or TimeCounter are created, since both read it at that time.
	 */
	private ManagerListener listener;

	public void setListener(ManagerListener listener) {
		this.listener = listener;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Because && binds tighter than ||, this is true when the worker reports LOCAL, or when the
	 * device itself is marked local, even if the worker is null.
	 */
	private boolean isLocalConnType() {
		return tunnelWorker != null
				&& tunnelWorker.connType() == ConnType.LOCAL
				|| device != null && device.isLocalDevice();
	}

	/**
	 * Remembered resolutions are kept separately for local and remote access, and isLocalConnType
	 * decides which one is read.
	 */
	private String getSavedResolution() {
		String temp = null;
		if (isLocalConnType()) {
			temp = RememberResolutionUtil.getLocalResolution(context, device);
		} else {
			temp = RememberResolutionUtil.getRemoteResolution(context, device);
		}
		return temp;
	}

	/**
	 * The argument must not be null. Any string other than the four resolution names falls back to
	 * P240, the default set before the checks.
	 */
	private ResolutionType getResolutionTypeByStr(String temp) {
		ResolutionType resolutionType = ResolutionType.P240;
		if (temp.equals(ResolutionType.HD.name())) {
			resolutionType = ResolutionType.HD;
		} else if (temp.equals(ResolutionType.P720.name())) {
			resolutionType = ResolutionType.P720;
		} else if (temp.equals(ResolutionType.P480.name())) {
			resolutionType = ResolutionType.P480;
		} else if (temp.equals(ResolutionType.P240.name())) {
			resolutionType = ResolutionType.P240;
		}
		return resolutionType;
	}

	public ResolutionType getResolutionTypeBySaved() {
		String temp = getSavedResolution();
		return getResolutionTypeByStr(temp);
	}

	/**
	 * Writes through the same local-or-remote choice that getSavedResolution reads.
	 * chooseUsedProfile calls it after deciding the device's resolution type.
	 */
	public void setSavedResolution() {
		if (isLocalConnType()) {
			RememberResolutionUtil.setLocalResolution(context, device);
		} else {
			RememberResolutionUtil.setRemoteResolution(context, device);
		}
	}

	/**
	 * Returns false for a null or empty name or a null list. Otherwise it is true only when some
	 * list entry's enum name equals the string exactly.
	 */
	private boolean isHaveThisResolution(String temp,
			ArrayList<ResolutionType> hdSwitchList) {
		boolean flag = false;
		if (!TextUtils.isEmpty(temp) && hdSwitchList != null) {
			for (Iterator<ResolutionType> iterator = hdSwitchList.iterator(); iterator
					.hasNext();) {
				ResolutionType type = iterator.next();
				if (temp.equals(type.name())) {
					flag = true;
					break;
				}
			}
		}
		return flag;
	}

	/**
	 * Builds "ip:port" for the current tunnel, using the port from getTunnel(1) and the same IP
	 * choice as onConnected. It returns null when the worker is not LOCAL, REMOTE or RELAY.
	 */
	public String getAddress(Device tempDevice) {
		String address = null;
		int port = 0;
		String ip = null;
		ConnType connType = tunnelWorker.connType();
		if (tunnelWorker != null) {

			port = tunnelWorker.getTunnel(1);
			switch (connType) {
			case LOCAL:
				ip = tempDevice.getLocalIP();
				break;
			case REMOTE:
				ip = tempDevice.getUpnpIP();
				break;
			case RELAY:
				ip = "127.0.0.1";
				break;
			default:
				return address;
			}
			address = ip + ":" + port;

		}
		return address;
	}

	/**
	 * Maps the tunnel type to a ConnectListener constant, for example RELAY to 8. INIT and UNKNOW
	 * give 0, which equals NO_CONNECT.
	 */
	public int getConnectTypeValue() {
		int result = 0;
		if (tunnelWorker != null) {
			ConnType connType = tunnelWorker.connType();
			switch (connType) {
			case LOCAL:
				result = ConnectListener.LOCAL_MODE;
				break;
			case REMOTE:
				result = ConnectListener.REMOTE_MODE;
				break;
			case RELAY:
				result = ConnectListener.RELAY_MODE;
				break;
			}
		}
		return result;
	}

	/**
	 * Non-null only after an NVR connect has created its control connection, and reset to null by
	 * stopRunning.
	 */
	public NvrControlConnection getNvrControlConnection() {
		return connectThread == null ? null : connectThread.getNvrContrlConnection();
	}

	/**
	 * Does the blocking connect work for one address. NVRs get an authenticated control
	 * connection, and cameras get a video stream plus an audio stream opened on a separate thread.
	 * Results go through mconnectListener until stopRunning clears it.
	 */
	private class ConnectThread extends Thread {
		protected byte[] condition = new byte[0]; // **condition lock variable
		private AdvancedDevice device;
		private String ip;
		private int port;

		private ConnectListener mconnectListener;
		private InputStream mVideoStream;
		private InputStream mAudioStream;
		private NvrControlConnection mControlConnection;

		public static final String H264 = "H264";
		public static final String MJPEG = "MJPEG";
		public static final String MPEG4 = "MPEG4";

		/**
		 * Takes the manager's connectListener so results pass through its timer handling.
		 * stopRunning later drops this reference to silence a stopped thread.
		 */
		public ConnectThread(AdvancedDevice device, String ip, int port) {
			this.device = device;
			this.ip = ip;
			this.port = port;
			mconnectListener = connectListener;
		}

		/**
		 * NVRs make one attempt. Cameras in streaming mode retry, and in any other play mode
		 * nothing is done.
		 */
		@Override
		public void run() {
			Loger.d("Thread start");
			if (DeviceType.NVR_DEVICE == device.getDeviceType()) {
				nvrConnect();
			} else if (mPlayer.getPlayMode() == PlayMode.STREAMING) {
				boolean ret = false;
				int index = 0;
				// Up to three attempts. An exception leaves ret false and counts as a failed
				// attempt, and the loop ends at the first success.
				while (index < MAX_FAILED_COUNT) {
					index++;
					try {
						ret = cameraConnect();
					} catch (Exception ex) {
						Loger.d("connect thread video exception");
					}
					if (ret) {
						break;
					}
					// Retry 3 times maximum for connecting
				}
				// Only after every attempt has failed is CONNECT_FAIL sent. A success was already
				// announced inside cameraConnect.
				if (!ret) {
					notifyListener(AppEnum.CONNECT_FAIL);
				}

			}
		}

		/**
		 * Connect to NVR device, which needs authentication.
		 */
		private void nvrConnect() {
			// Credentials come from the NvrController singleton, so they must be set there before
			// connecting.
			mControlConnection = new NvrControlConnection();
			mControlConnection.setAuth(NvrController.getInstance()
					.getNvrAccount(), NvrController.getInstance()
					.getNvrPassword());

			try {
				// The control channel uses the tunnel port from getTunnel(4), passed as a string,
				// and not the port this thread was given.
				mControlConnection.connect("nusp://" + this.ip + "/",
						"" + tunnelWorker.getTunnel(4));

				notifyListener(AppEnum.CONNECT_SUCCESS);
			} catch (Exception e) {
				e.printStackTrace();
				String message = e.getMessage();
				if (message != null) {
					// Only failures whose message ends in 601, 602 or 500 are reported, as
					// NVR_ERROR with different stored error codes. Any other failure, or one with
					// no message, gives no callback.
					if (message.endsWith("601") || message.endsWith("602")) {
						ErrorCodeUtil.setLastErrorCode(5);
						notifyListener(AppEnum.NVR_ERROR);
					} else if (message.endsWith("500")) {
						ErrorCodeUtil.setLastErrorCode(153);
						notifyListener(AppEnum.NVR_ERROR);
					}
				}

			}
		}

		/**
		 * 
		 * @return boolean true connect success
		 * @throws NetAccessException
		 * @throws ResponseNot200Exception
		 * @throws Response401Exception
		 *             void description: connect to camera and notify UI logic
		 *             Listener when connect with success
		 */
		private boolean cameraConnect() throws NetAccessException,
				ResponseNot200Exception, Response401Exception {
			// Success depends only on the video stream. Audio is started in the background on
			// every attempt, even when video failed, and its result arrives separately.
			mVideoStream = videoConnect();
			// Audio is not tried for the one model named here.
			if (!"DCS-940L".equals(device.getDeviceModel())) {
				connectAudio(); // connect audio
			}
			boolean result = false;
			if (mVideoStream == null) {
				Loger.d("video stream is null");
				result = false;
			} else {
				notifyListener(AppEnum.CONNECT_SUCCESS); // video connected
				result = true;
			}
			return result;
		}

		/**
		 * @return InputStream
		 * @throws NetAccessException
		 * @throws ResponseNot200Exception
		 * @throws Response401Exception
		 *             void description: connect to camera video stream and
		 *             return the inputStream
		 */
		public InputStream videoConnect() throws NetAccessException,
				ResponseNot200Exception, Response401Exception {
			// An empty IP throws here. run() catches it as a failed attempt.
			if ("".equals(ip)) {
				throw new NetAccessException("IP is null");
			}
			InputStream result = null;
			String model = device.getDeviceModel();
			// Devices flagged is_stream_parse_940l use GetStream.cgi channels. All others go
			// through stream_info profiles in getNewVideoStream.
			if (device.is_stream_parse_940l()) { // is 940
				result = m940VideoConnect();
			} else {
				result = getNewVideoStream(model);
			}
			return result;
		}

		/**
		 * 
		 * @return InputStream
		 * @throws NetAccessException
		 * @throws ResponseNot200Exception
		 * @throws Response401Exception
		 *             void description: the Video connect from 940L camera
		 */
		private InputStream m940VideoConnect() throws NetAccessException,
				ResponseNot200Exception, Response401Exception {
			// Channel 0 is tried first, and channel 1 only when channel 0 is not h264 at 320x240.
			// get940Profile returns null on failure, and the array access then throws, which run()
			// counts as a failed attempt.
			String[] resolution = get940Profile(ip + ":" + port, "0");
			if (!resolution[1].equals("h264")
					|| !resolution[3].equals("320x240")) {
				resolution = get940Profile(ip + ":" + port, "1");
			}
			int int_video_resolution;
			String cameraIp;
			// When the chosen channel is h264 at 320x240 its number is requested and the size is
			// fixed at 320 by 240. Otherwise channel 1 is requested with the other parser type and
			// no size is set.
			if (resolution[1].equals("h264")
					&& resolution[3].equals("320x240")) {
				device.setResolutionWidth(320);
				device.setResolutionHeight(240);
				device.set_videoParserType(3);
				cameraIp = "http://" + ip + ":" + port + "/GetStream.cgi?Video="
						+ resolution[0] + "&password="
						+ device.getDevicePassword();
			} else {
				int_video_resolution = 1;
				device.set_videoParserType(4);
				cameraIp = "http://" + ip + ":" + port + "/GetStream.cgi?Video="
						+ int_video_resolution + "&password="
						+ device.getDevicePassword();
			}
			return HttpClientHelper.getStream(getHttpClient(),
					new HttpGet(cameraIp));
		}

		/**
		 * void description: notify the audioConnect tread
		 */
		protected void notifyAudio() {
			// Wakes one thread waiting on the condition monitor. notifyListener calls it after
			// each CONNECT_SUCCESS.
			synchronized (condition) {
				condition.notify();
			}
		}

		/**
		 * void description: connect to camera audio stream and return the
		 * inputStream
		 */
		protected void connectAudio() {
			// Runs on its own thread so that a slow or failing audio endpoint never delays video
			// or the retry loop.
			new Thread() {
				@Override
				public void run() {
					boolean audioState = false;
					InputStream audioStream = null;
					try {
						audioStream = audioConnect();
						Loger.d("audioStream == null?"
								+ (audioStream == null));
						mAudioStream = audioStream;
						if (mAudioStream != null) {
							notifyAudioConnected();
						} else {
							// Without an audio stream, the device's audio configuration is still
							// probed so that AudioState shows whether audio is off or unreachable.
							audioState = hasAudio();
							Loger.d("audioState = " + audioState);
						}
					} catch (Response401Exception e) {
						// A 401 from the audio endpoint is reported as a verification failure. Any
						// other exception is ignored, and the audio state is left unset.
						notifyListener(AppEnum.VERIFY_FAIL);
					} catch (Exception e) {

					}
				}
			}.start();
		}

		/**
		 * @return InputStream
		 * @throws NetAccessException
		 * @throws ResponseNot200Exception
		 * @throws Response401Exception
		 *             void description: connect to camera audio stream and
		 *             return the inputStream
		 */
		private InputStream audioConnect() throws NetAccessException,
				ResponseNot200Exception, Response401Exception {
			// Opens audio only for G711 cameras. Otherwise it returns null, which sends
			// connectAudio to the hasAudio probe.
			if (port < 0) {
				throw new NetAccessException("port is null");
			}
			if ("".equals(ip)) {
				throw new NetAccessException("ip is null");
			}
			boolean isAudioG711 = false;
			InputStream result = null;
			// The G711 flag cached on the device avoids a stream_info request. A cached false is
			// checked again each time, because only true skips the lookup.
			isAudioG711 = device.isAudioTypeIsG711();
			if (!isAudioG711) {
				isAudioG711 = getAudioTypeG711StreamInfo();
			}

			if (!isAudioG711) {
				return null;
			}
			// The endpoint depends on the camera family, and each non-940l family tries a digest
			// URL before a basic one in getAudioStream.
			if (device.is_stream_parse_940l()) {
				result = m940AudioConnect();

			} else if (device.get_camera_type() == CameraType.ALPHA) {
				result = mAlphaAudioConnect();
			} else if (device.get_camera_type() == CameraType.APPRO) {
				result = mApproAudioConnect();
			} else {
				result = mNipcaAudioConnect();
			}

			return result;
		}

		/**
		 * @return InputStream
		 * @throws NetAccessException
		 * @throws ResponseNot200Exception
		 * @throws Response401Exception
		 *             void description:connect the 940 audio stream
		 */
		private InputStream m940AudioConnect() throws NetAccessException,
				ResponseNot200Exception, Response401Exception {
			// The password travels in the query string, and the HTTP client credentials are also
			// attached.
			String cameraIp = "http://" + ip + ":" + port
					+ "/GetStream.cgi?Audio=0&password="
					+ device.getDevicePassword();
			return HttpClientHelper.getStream(getHttpClient(), new HttpGet(
					cameraIp));
		}

		/**
		 * @return InputStream
		 * @throws NetAccessException
		 * @throws ResponseNot200Exception
		 * @throws Response401Exception
		 *             void description:connect the alpha audio stream
		 */
		private InputStream mAlphaAudioConnect() throws NetAccessException,
				ResponseNot200Exception, Response401Exception {
			// First URL is the digest endpoint and second the basic one, matching getAudioStream's
			// parameter order.
			String cameraIp = "http://" + ip + ":" + port + "/dgaudio.cgi";
			String camera_ip = "http://" + ip + ":" + port + "/audio.cgi";
			return getAudioStream(cameraIp, camera_ip);
		}

		/**
		 * @return InputStream
		 * @throws NetAccessException
		 * @throws ResponseNot200Exception
		 * @throws Response401Exception
		 *             void description:connect the appro audio stream
		 */
		private InputStream mApproAudioConnect() throws NetAccessException,
				ResponseNot200Exception, Response401Exception {
			String cameraIp = "http://" + ip + ":" + port + "/av2/ACAS.cgi";
			String camera_ip = "http://" + ip + ":" + port + "/audio/ACAS.cgi";
			return getAudioStream(cameraIp, camera_ip);
		}

		/**
		 * @return InputStream
		 * @throws NetAccessException
		 * @throws ResponseNot200Exception
		 * @throws Response401Exception
		 *             void description:connect the nipca audio stream
		 */
		private InputStream mNipcaAudioConnect() throws NetAccessException,
				ResponseNot200Exception, Response401Exception {
			String cameraIp = "http://" + ip + ":" + port
					+ "/av2/ACAS-ULAW.cgi";
			String camera_ip = "http://" + ip + ":" + port
					+ "/audio/ACAS-ULAW.cgi";
			return getAudioStream(cameraIp, camera_ip);
		}

		/**
		 * @return boolean
		 *             void description:test the audio type whether G711 or not
		 */
		protected boolean getAudioTypeG711StreamInfo() {
			// Reads the camera's stream_info text and sets both the return value and the device's
			// cached flag. Request or read failures give false.
			String url = "http://" + ip + ":" + port + "/config/stream_info.cgi";

			Loger.d("VideoStream", "The StreamInfo url is " + url);
			String str = null;
			DefaultHttpClient client = null;
			HttpGet method = null;
			InputStream is = null;
			boolean g711result = false;
			HttpEntity httpEntity = null;
			BufferedReader streamReader = null;
			HttpResponse httpResponse = null;
			try {
				client = HttpClientHelper.getHttpClient(device);
				method = new HttpGet(url);
				httpResponse = client.execute(method);
				httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();

				streamReader = new BufferedReader(new InputStreamReader(is));
				if (is != null) {
					// Any audio profile other than G.726 is treated as G711
					boolean isG726 = false;
					while ((str = streamReader.readLine()) != null) {
						// Only the line containing aprofile11 is examined, and its value after the
						// first '=' is compared. For example, "aprofile11=G.726" gives false,
						// while "aprofile11=G.711" or no such line gives true.
						if (str.contains("aprofile11")) {
							String profile11Type = str.substring(str
									.indexOf("=") + 1);
							if (profile11Type.equals("G.726")) {
								isG726 = true;
								g711result = false;
								device.setAudioTypeIsG711(false);
								break;
							}
						}
					}
					if (!isG726) {
						g711result = true;
						device.setAudioTypeIsG711(true);
					}

				} else {
					g711result = false;
					device.setAudioTypeIsG711(false);
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				g711result = false;
				device.setAudioTypeIsG711(false);
			}

			catch (IOException e) {
				e.printStackTrace();
				g711result = false;
				device.setAudioTypeIsG711(false);
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
				if (streamReader != null) {
					try {
						streamReader.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
			return g711result;
		}

		/**
		 * @return List<ProfileInfo>
		 *             description:read the profile from camera's stream
		 *             information, add to profileInfo list
		 */
		protected List<ProfileInfo> getVideoStreamInfo() {
			// Parses stream_info into playable video profiles. It returns null on read failures
			// and may return an empty list when no profile passes the filters below.
			String url = "http://" + ip + ":" + port + "/config/stream_info.cgi";

			Loger.d("VideoStream", "The StreamInfo url is " + url);
			String str = null;
			DefaultHttpClient client = null;
			HttpGet method = null;
			InputStream is = null;
			List<ProfileInfo> profileInfoList = null;
			HttpEntity httpEntity = null;
			BufferedReader streamReader = null;
			HttpResponse httpResponse = null;
			try {

				client = HttpClientHelper.getHttpClient(device);

				method = new HttpGet(url);
				httpResponse = client.execute(method);
				httpEntity = httpResponse.getEntity();
				is = httpEntity.getContent();

				streamReader = new BufferedReader(new InputStreamReader(is));
				if (streamReader != null) {
					profileInfoList = new ArrayList<ProfileInfo>();
					ProfileInfo profileInfo = null;
					// Profiles are expected in order, each as a type line, a URL line and a
					// resolution line. index names the profile being filled and moves to the next
					// one after its resolution line.
					int index = 1;
					while ((str = streamReader.readLine()) != null) {
						if (str.contains("vprofile")) {
							// A type line such as "vprofile1=H.264" starts a profile. Values
							// containing 264, MJPEG or MPEG4 set the type, and other values leave
							// it unset.
							if (str.contains("vprofile" + index)) {
								profileInfo = new ProfileInfo();
								String profileType = str.substring(str
										.indexOf("=") + 1);
								if (profileType.contains("264")) {
									profileInfo.setProfileType((H264));
								} else if (profileType.contains("MJPEG")) {
									profileInfo.setProfileType((MJPEG));
								} else if (profileType.contains("MPEG4")) {
									profileInfo.setProfileType((MPEG4));
								}
							} else if (str.contains("vprofileurl")) {
								profileInfo.setProfileUrl(str.substring(str
										.indexOf("=") + 1));
							} else if (str.contains("vprofileres")) {
								// The resolution line completes the profile, so the expected
								// number moves on before the profile is filtered.
								index++;
								profileInfo.setProfileRes(str.substring(str
										.indexOf("=") + 1));
								String[] resStr = profileInfo.getProfileRes()
										.split("x");
								// The value must look like WIDTHxHEIGHT. For "640x480", resStr[1]
								// gives height 480.
								int height = Integer.valueOf(resStr[1]);

								// MPEG4 profiles are always dropped. H264 taller than 300 is kept
								// only when CommonUtils reports media codec support, so 640x480
								// H264 survives only then, while MJPEG is kept at any size.
								if (profileInfo.getProfileType().equals(MPEG4)) {
									Loger.d("VideoStream",
											"MPEG4 Video is throwed away :"
													+ profileInfo.toString());
									profileInfo = null;
								} else if (profileInfo.getProfileType().equals(
										H264)) {
									if (height > 300
											&& !(CommonUtils
													.isSupportMediaCodec())) {
										Loger.d("VideoStream",
												"Higher than 240 HD of H264 is throwed away :"
														+ profileInfo
																.toString());
										profileInfo = null;
									} else {
										profileInfoList.add(profileInfo);
										profileInfo = null;
									}
								} else {// mjpeg
									profileInfoList.add(profileInfo);
									profileInfo = null;
								}
							}
						}
					}

				}
			}

			catch (IllegalStateException e) {
				e.printStackTrace();
				// A failed request or read returns null instead of a partial list, and the finally
				// block still closes the streams.
				return null;
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
				if (streamReader != null) {
					try {
						streamReader.close();
					} catch (IOException ex) {
						ex.printStackTrace();
					}
				}
			}
			Loger.d("VideoStream", "The profileInfoList is "
					+ profileInfoList.toString());
			return profileInfoList;
		}

		/**
		 * @param camera
		 *             CAMERA
		 * @param profileInfoList
		 *             profileInfo list
		 * @return ProfileInfo
		 *             description:choose the best resolution of the profile
		 */
		protected ProfileInfo chooseUsedProfile(AdvancedDevice camera,
				List<ProfileInfo> profileInfoList) {

			// Groups profiles by height into four resolution classes and keeps the best of each.
			// It returns the one the device's current, remembered or highest available resolution
			// points to, and updates the device's switch flags and saved resolution along the way.
			ProfileInfo result = null;
			ProfileInfo pf240p = null;
			ProfileInfo pf480p = null;
			ProfileInfo pf720p = null;
			ProfileInfo pf1080p = null;
			// Switching is allowed by default and turned off below when there is at most one
			// profile.
			camera.setCanHDSwitch(true);
			if (profileInfoList != null && profileInfoList.size() != 0) {
				if (profileInfoList.size() == 1) {
					camera.setCanHDSwitch(false);
				}
				ArrayList<ResolutionType> hdSwitchList = new ArrayList<ResolutionType>();
				for (Iterator<ProfileInfo> iterator = profileInfoList
						.iterator(); iterator.hasNext();) {
					ProfileInfo profileInfo = iterator.next();
					String[] resStr = profileInfo.getProfileRes().split("x");
					int height = Integer.parseInt(resStr[1]);
					// Height limits: up to 300 is P240, 301 to 719 is P480, 720 to 1079 is P720,
					// and 1080 or more is HD. A 1280x720 profile therefore falls in P720.
					if (height <= 300) { // 240P
						// ProfileInfo.compareTo decides which profile wins within a class. Each
						// replacement also appends the class, so the list can hold repeats until
						// deduplicated.
						if (pf240p == null || pf240p.compareTo(profileInfo) < 0) {
							pf240p = profileInfo;
							hdSwitchList.add(ResolutionType.P240);
						}
					} else if (height > 300 && height < 720) {// 480P
						if (pf480p == null || pf480p.compareTo(profileInfo) < 0) {
							pf480p = profileInfo;
							hdSwitchList.add(ResolutionType.P480);
						}
					} else if (height >= 720 && height < 1080) {// 720P
						if (pf720p == null || pf720p.compareTo(profileInfo) < 0) {
							pf720p = profileInfo;
							hdSwitchList.add(ResolutionType.P720);
						}

					} else if (height >= 1080) {// 1080P
						if (pf1080p == null
								|| pf1080p.compareTo(profileInfo) < 0) {
							pf1080p = profileInfo;
							hdSwitchList.add(ResolutionType.HD);
						}
					}
				}
				camera.setHdSwitchList(hdSwitchList);
				// Removes the repeated class entries added while better profiles replaced earlier
				// ones in the same class.
				removeDuplicateResolution(hdSwitchList);
				// The device is marked HD-capable when its stored switch list has at least one
				// entry, and a null list leaves the flag unchanged.
				if (device.getHdSwitchList() != null) {
					if (device.getHdSwitchList().size() >= 1) {
						device.set_hd(true);
					} else {
						device.set_hd(false);
					}
				}
				ResolutionType deviceHasDeaultRe = device.getResolutionType();
				// With no resolution on the device, a remembered one is used only if this camera
				// offers that class. Otherwise the highest class wins and is saved.
				if (deviceHasDeaultRe == null) {
					// no resolution set on the device
					String temp = getSavedResolution();
					if (!TextUtils.isEmpty(temp)
							&& isHaveThisResolution(temp, hdSwitchList)) { // have
																			// saved.
						if (temp.equals(ResolutionType.HD.name())) {
							result = pf1080p;
						} else if (temp.equals(ResolutionType.P720.name())) {
							result = pf720p;
						} else if (temp.equals(ResolutionType.P480.name())) {
							result = pf480p;
						} else if (temp.equals(ResolutionType.P240.name())) {
							result = pf240p;
						}
					} else {
						// nothing usable saved: pick the highest resolution
						// the camera offers
						if (pf1080p != null) {
							// Example: with profiles 640x480 and 1280x720 and nothing saved,
							// pf720p is returned, the device becomes P720, and that is written
							// back through setSavedResolution.
							result = pf1080p;
							temp = ResolutionType.HD.name();
							device.setResolutionType(ResolutionType.HD);

						} else if (pf720p != null) {
							result = pf720p;
							temp = ResolutionType.P720.name();
							device.setResolutionType(ResolutionType.P720);
						} else if (pf480p != null) {
							result = pf480p;
							temp = ResolutionType.P480.name();
							device.setResolutionType(ResolutionType.P480);
						} else if (pf240p != null) {
							result = pf240p;
							temp = ResolutionType.P240.name();
							device.setResolutionType(ResolutionType.P240);
						}
						// reset resolution to config
						setSavedResolution();
					}
				} else {
					// device already has a resolution set
					switch (deviceHasDeaultRe) {
					// A resolution already on the device picks its class directly and is saved
					// again. If the camera lacks that class the result is null.
					case P240:
						result = pf240p;
						setSavedResolution();
						break;
					case P480:
						result = pf480p;
						setSavedResolution();
						break;
					case P720:
						result = pf720p;
						setSavedResolution();
						break;
					case HD:
						result = pf1080p;
						setSavedResolution();
						break;
					default:
						break;
					}
				}
				Loger.d("VideoStream", "The result ProfileInfo "
						+ result.toString());
			} else {
				camera.setCanHDSwitch(false);
				result = null;
			}
			return result;

		}

		/**
		 * Deduplicates in place through a HashSet, so the list keeps the same object but loses its
		 * previous element order.
		 */
		public void removeDuplicateResolution(ArrayList<ResolutionType> list) {
			Set<ResolutionType> set = new HashSet<ResolutionType>(list);
			list.clear();
			list.addAll(set);

		}

		/**
		 * @param model
		 *             MODEL
		 * @return InputStream
		 * @throws NetAccessException
		 * @throws ResponseNot200Exception
		 * @throws Response401Exception
		 *             description: choose a profile and connect to the camera
		 *             video stream
		 */
		protected InputStream getNewVideoStream(String model)
				throws NetAccessException, ResponseNot200Exception,
				Response401Exception {
			// Profiles are fetched once per tunnel and cached on the device.
			// clearDeviceRememberdStates resets them to null so the next full connect fetches them
			// again.
			if (device.getProfileInfos() == null) {
				device.setProfileInfos(getVideoStreamInfo());
			}
			ProfileInfo usedProfile = chooseUsedProfile(device,
					device.getProfileInfos());
			if (usedProfile == null) {
				Loger.d("VideoStream",
						"profile is null and model is " + device.getDeviceModel());
				// With no usable profile, APPRO cameras wait seven seconds and then fall back to a
				// fixed MJPEG URL with no size recorded. Other types return null, which
				// cameraConnect treats as a failed attempt.
				if (device.get_camera_type() == CameraType.APPRO) {
					try {
						sleep(7000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					usedProfile = new ProfileInfo();
					usedProfile.setProfileUrl("/video/mjpg.cgi");
					usedProfile.setProfileType(MJPEG);
				} else {
					return null;
				}

			} else {
				String resolutionStr = usedProfile.getProfileRes();
				String[] resStr = resolutionStr.split("x");
				int width = Integer.parseInt(resStr[0]);
				int height = Integer.parseInt(resStr[1]);
				Loger.d("VideoStream", "Width x Height:"
						+ usedProfile.getProfileRes());
				// Uses the same height limits as chooseUsedProfile, so the device's resolution
				// type and size always match the profile being opened.
				if (height <= 300) {
					device.setResolutionType(ResolutionType.P240);
				} else if (height > 300 && height < 720) {
					device.setResolutionType(ResolutionType.P480);
				} else if (height >= 720 && height < 1080) {
					device.setResolutionType(ResolutionType.P720);
				} else if (height >= 1080) {
					device.setResolutionType(ResolutionType.HD);
				}
				device.setResolutionWidth(width);
				device.setResolutionHeight(height);
			}
			// set the video parser type
			if (device.is_stream_parse_942()) {
				// The parser type numbers depend on the camera family and codec. A device matching
				// none of these branches keeps whatever parser type it already had.
				if (usedProfile.getProfileType().equals(H264)) {
					device.set_videoParserType(5);
				} else {
					device.set_videoParserType(6);
				}
			} else if (device.get_camera_type() == CameraType.ALPHA) {
				if (usedProfile.getProfileType().equals(H264)) {
					device.set_videoParserType(10);
				} else {
					device.set_videoParserType(1);
				}
			} else if (device.get_camera_type() == CameraType.APPRO) {
				if (usedProfile.getProfileType().equals(H264)) {
					device.set_videoParserType(160);
				} else {
					device.set_videoParserType(161);
				}
			} else if (device.is_stream_parse_11x()) {
				device.set_videoParserType(2);
			}
			String videoStreamCgi = usedProfile.getProfileUrl();
			// Every "mpt" in the profile URL is replaced by "cgi", so a path ending in .mpt is
			// requested as .cgi.
			if (videoStreamCgi.contains("mpt")) {
				videoStreamCgi = videoStreamCgi.replace("mpt", "cgi");
			}
			String uri = "http://" + ip + ":" + port + videoStreamCgi;
			Loger.d("videoStream", "the videoStream uri is " + uri);
			return HttpClientHelper.getStream(getHttpClient(), new HttpGet(
					uri));
		}

		/**
		 * Remembers per device whether digest audio works, under the key "<device
		 * number>_supportDigest" in the "dlink" preferences, for example "12345678_supportDigest".
		 * It defaults to true.
		 */
		protected InputStream getAudioStream(String digest_cgi, String basic_cgi)
				throws NetAccessException, ResponseNot200Exception,
				Response401Exception {
			InputStream result = null;
			SharedPreferences sp = context.getSharedPreferences("dlink",
					Context.MODE_PRIVATE);

			int no = device.getMydlinkno();

			boolean isSupportDigest = sp
					.getBoolean(no + "_supportDigest", true);
			if (isSupportDigest) {
				result = HttpClientHelper.getDigestStream(getHttpClient(),
						new HttpGet(digest_cgi));
				// A null digest stream marks the device as basic-only and retries with the basic
				// URL at once. This class only ever writes false, so later connects go straight to
				// basic.
				if (result == null) {
					sp = context.getSharedPreferences("dlink",
							Context.MODE_PRIVATE);
					Editor ed = sp.edit();
					ed.putBoolean(no + "_supportDigest", false).commit();
					result = HttpClientHelper.getStream(getHttpClient(),
							new HttpGet(basic_cgi));
				}
			} else {
				result = HttpClientHelper.getStream(getHttpClient(),
						new HttpGet(basic_cgi));
			}
			return result;
		}

		/**
		 * Closing the streams unblocks any reader of them. Dropping mconnectListener keeps a
		 * thread that is still running from reporting results after it was stopped.
		 */
		protected void stopRunning() {
			try {
				if (mVideoStream != null) {
					mVideoStream.close();
				}
				if (mAudioStream != null) {
					mAudioStream.close();
				}
				if (mControlConnection != null) {
					mControlConnection.close();
					mControlConnection = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (mconnectListener != null) {
				mconnectListener = null;
			}
		}

		protected InputStream getVideoStream() {
			return mVideoStream;
		}

		protected InputStream getAudioStream() {
			return mAudioStream;
		}

		public NvrControlConnection getNvrContrlConnection() {
			return mControlConnection;
		}

		/**
		 * Each call builds a new client with a 10-second connect timeout and a 20-second read
		 * timeout.
		 */
		protected DefaultHttpClient getHttpClient() {

			DefaultHttpClient client = HttpClientHelper.getClient("http");
			HttpConnectionParams.setConnectionTimeout(client.getParams(),
					10 * 1000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 20 * 1000);
			HttpConnectionParams.setStaleCheckingEnabled(client.getParams(),
					true);
			// Uses "admin" with the device password when both temporary fields are null. If either
			// one is set, the temporary account and password are used together.
			if (device.getTempAccount() == null
					&& device.getTempPassword() == null) {
				client.getCredentialsProvider().setCredentials(
						AuthScope.ANY,
						new UsernamePasswordCredentials("admin", device
								.getDevicePassword()));
			} else {
				client.getCredentialsProvider().setCredentials(
						AuthScope.ANY,
						new UsernamePasswordCredentials(device.getTempAccount(),
								device.getTempPassword()));
			}
			return client;
		}

		/**
		 * Same timeouts and credential rules as getHttpClient, for the https endpoints chosen in
		 * initAudioStateIp.
		 */
		protected DefaultHttpClient getHttpsClient() {

			DefaultHttpClient client = HttpClientHelper.getClient("https");
			HttpConnectionParams.setConnectionTimeout(client.getParams(),
					10 * 1000);
			HttpConnectionParams.setSoTimeout(client.getParams(), 20 * 1000);
			HttpConnectionParams.setStaleCheckingEnabled(client.getParams(),
					true);
			if (device.getTempAccount() == null
					&& device.getTempPassword() == null) {
				client.getCredentialsProvider().setCredentials(
						AuthScope.ANY,
						new UsernamePasswordCredentials("admin", device
								.getDevicePassword()));
			} else {
				client.getCredentialsProvider().setCredentials(
						AuthScope.ANY,
						new UsernamePasswordCredentials(device.getTempAccount(),
								device.getTempPassword()));
			}
			return client;
		}

		/**
		 * Goes to the manager's outer listener directly, not through mconnectListener, so audio
		 * success is reported even after stopRunning.
		 */
		protected void notifyAudioConnected() {
			device.setAudioState(AudioState.STATE_NORMAL);
			if (listener != null) {
				listener.onStateChangeListener(AppEnum.AUDIO_CONNECTED);
			}
		}

		/**
		 * Results go through the captured connectListener, which is null after stopRunning, while
		 * a success also always signals the condition monitor.
		 */
		protected void notifyListener(final AppEnum code) {
			if (mconnectListener != null) {
				mconnectListener.onListener(code, device.getDeviceType());
			}
			if (code == AppEnum.CONNECT_SUCCESS) {
				notifyAudio();
			}
		}

		/**
		 * Probes the audio configuration endpoint and sets AudioState. A failed request gives
		 * STATE_TIMEOUT and false.
		 */
		protected boolean hasAudio() {
			boolean hasAudio = false;
			Loger.d("hasAudio");
			DefaultHttpClient client = null;
			String ip = null;
			ip = initAudioStateIp();
			Loger.d("ip = " + ip);
			try {
				// The https client is chosen only when the URL built by initAudioStateIp starts
				// with https.
				if (ip.startsWith("https")) {
					client = getHttpsClient();
				} else {
					client = getHttpClient();
				}

				HttpResponse response = client.execute(new HttpGet(ip));
				HttpEntity entity = response.getEntity();
				String ret = EntityUtils.toString(entity);
				Loger.d("ret = " + ret);
				// A G711 camera that still produced no audio stream is marked shut down whatever
				// the response says, and the method returns false.
				if (device.isAudioTypeIsG711()) {
					device.setAudioState(AudioState.STATE_SHUTDOWN);
				} else {
					// Any of the substrings "yes", "AudioEnable=1" or "Audio=1" in the body marks
					// audio as normal. Anything else marks it shut down.
					if (ret.contains("yes")) {
						hasAudio = true;
						device.setAudioState(AudioState.STATE_NORMAL);
					} else if (ret.contains("AudioEnable=1")) {
						hasAudio = true;
						device.setAudioState(AudioState.STATE_NORMAL);
					} else if (ret.contains("Audio=1")) {
						hasAudio = true;
						device.setAudioState(AudioState.STATE_NORMAL);
					} else {
						device.setAudioState(AudioState.STATE_SHUTDOWN);
					}
				}
			} catch (Exception e) {
				device.setAudioState(AudioState.STATE_TIMEOUT);
			}
			return hasAudio;
		}

		/**
		 * Builds the audio configuration URL for hasAudio from the camera family and capability
		 * bits. Multi-tunnel and single-tunnel setups differ only in how the second tunnel port is
		 * looked up.
		 */
		protected String initAudioStateIp() {
			String str = null;
			if (tunnelWorker.isSupportMultiTunnel()) {
				if (device.is_stream_parse_940l()) {
					str = "http://" + ip + ":" + port + "/GetMultimedia.cgi";
				} else if (device.get_camera_type() == CameraType.ALPHA) {
					// Bit value 2 of getCap selects https on the second tunnel port. For example
					// cap 3 gives 3 & 2 = 2 and so https, while cap 1 stays on plain http at this
					// thread's port.
					if ((device.getCap() & 2) != 0) {
						str = "https://" + ip + ":"
								+ tunnelWorker.getMultiTunnel(2, 1)
								+ "/audiocfg.cgi";
					} else {
						str = "http://" + ip + ":" + port + "/audiocfg.cgi";
					}
				} else {
					if ((device.getCap() & 2) != 0) {
						str = "https://" + ip + ":"
								+ tunnelWorker.getMultiTunnel(2, 1)
								+ "/config/mic.cgi";
					} else {
						str = "http://" + ip + ":" + port + "/config/mic.cgi";
					}
				}
			} else {
				if (device.is_stream_parse_940l()) {
					str = "http://" + ip + ":" + port + "/GetMultimedia.cgi";
				} else if (device.get_camera_type() == CameraType.ALPHA) {
					if ((device.getCap() & 2) != 0) {
						str = "https://" + ip + ":"
								+ tunnelWorker.getTunnel(2) + "/audiocfg.cgi";
					} else {
						str = "http://" + ip + ":" + port + "/audiocfg.cgi";
					}
				} else {
					if ((device.getCap() & 2) != 0) {
						str = "https://" + ip + ":"
								+ tunnelWorker.getTunnel(2) + "/config/mic.cgi";
					} else {
						str = "http://" + ip + ":" + port + "/config/mic.cgi";
					}
				}
			}
			return str;
		}

		/**
		 * The ip parameter hides the field and already holds "ip:port". It returns {channel, video
		 * mode, audio type, video size}, or null when the request or parsing throws.
		 */
		protected String[] get940Profile(final String ip, String ch) {
			String vidoe_type_url = "http://" + ip + "/GetMultimedia.cgi?CH="
					+ ch;
			String vidoe_type;
			String vidoe_type_size;

			String audio_type;
			String[] resType = new String[4];

			try {
				int startMode;
				int endMode;
				int startVideo_size;
				int endVideo_size;
				int startAudio;
				int endAudio;
				HttpResponse response = getHttpClient().execute(
						new HttpGet(vidoe_type_url));
				HttpEntity entity = response.getEntity();
				String non_resourceValue = EntityUtils.toString(entity);
				// Each value runs from just after its key to the next "<br>". The added 5, 11 and
				// 6 are the lengths of "Mode=", "Video_Size=" and "Audio=".
				startMode = non_resourceValue.indexOf("Mode=") + 5;
				endMode = non_resourceValue.indexOf("<br>", startMode);
				vidoe_type = non_resourceValue.substring(startMode, endMode);
				startVideo_size = non_resourceValue.indexOf("Video_Size=",
						endMode) + 11;
				endVideo_size = non_resourceValue.indexOf("<br>",
						startVideo_size);
				vidoe_type_size = non_resourceValue.substring(startVideo_size,
						endVideo_size);
				startAudio = non_resourceValue.indexOf("Audio=") + 6;
				endAudio = non_resourceValue.indexOf("<br>", startAudio);
				audio_type = non_resourceValue.substring(startAudio, endAudio);
				resType[0] = ch;
				resType[1] = vidoe_type;
				resType[2] = audio_type;
				resType[3] = vidoe_type_size;

			} catch (Exception e) {
				resType = null;
			}
			return resType;
		}
	}

	/**
	 * Takes a single snapshot through the current tunnel address. The basic snapshot path is tried
	 * first and the digest path only when that returns null.
	 */
	public Bitmap getThumbnail() {
		String basicUrl = "http://"
				+ getAddress(this.device)
				+ IPCAM_SNAPSHOT_API;
		String digestUrl = "http://"
				+ getAddress(this.device)
				+ IPCAM_SNAPSHOT_DIGEST_API;
		DefaultHttpClient client = HttpClientHelper
				.getHttpClient(this.device);
		Bitmap bmp = DlinkUtils.getBitmap(client, basicUrl);
		if (bmp == null) {
			bmp = DlinkUtils.getBitmap(client, digestUrl);
		}

		return bmp;
	}

	/**
	 * Needed to clear the stop flag before restarting thumbnails, since stopThumbnail sets it and
	 * nothing else here resets it.
	 */
	public void setStopThumbnail(boolean stop) {
		stopThumbnail = stop;
	}

	/**
	 * The stop flag ends the loop at its next message even when no fetch has run yet. Removing the
	 * pending message only speeds up the stop once fetching has begun.
	 */
	public void stopThumbnail(boolean isCloseTunnel) {
		if (isCloseTunnel) {
			stopTunnelWorker();
		}

		this.stopThumbnail = true;
		Loger.d("getThumbnail", "stop the thumbnail " + device.getDeviceName()
				+ thumbnailHandler);
		if (thumbnailHandler != null) {
			Loger.d("getThumbnail",
					"Found the handler in the map and stop the thumbnail "
							+ device.getDeviceName());
			boolean success = thumbnailHandler.stopThumbnail();
			if (success) {
				Loger.d("getThumbnail",
						"success stop the thumbnail" + device.getDeviceName());
			}

		}

	}

	/**
	 * Runs on the thumbnail looper. It fetches one snapshot, caches it for the device and posts
	 * it, with a null bitmap on failure, to the player's handler, so mPlayer must be set.
	 */
	public void updateDeviceThumb(AdvancedDevice tempDevice, String url) {
		if (tempDevice == null || url == null) {
			return;
		}
		DefaultHttpClient client = HttpClientHelper.getHttpClient(tempDevice);
		Bitmap thumbBitmap = DlinkUtils.getBitmap(client, url
				+ ConnectionManager.IPCAM_SNAPSHOT_API);
		if (thumbBitmap == null) {
			thumbBitmap = DlinkUtils.getBitmap(client, url
					+ ConnectionManager.IPCAM_SNAPSHOT_DIGEST_API);
		}
		Loger.d("getThumbnail", "device: " + tempDevice.getDeviceName());
		Loger.d("getThumbnail", "URL: " + url + " and the thumbnail is "
				+ thumbBitmap);
		// Without a player handler the snapshot is dropped, and failures are not counted either.
		Handler handler = mPlayer.getHandler();
		if (handler != null) {
			if (thumbBitmap != null) {
				Loger.d("getThumbnail",
						"The bitmap origin size is "
								+ thumbBitmap.getRowBytes()
								* thumbBitmap.getHeight());
				// A cache is created per device on first success. If registering it displaced an
				// older cache, the old one is recycled so its bitmaps are freed.
				ImageCacheManager cacheManager = ImageCacheManager.getInstance();
				ImageCache cache = cacheManager.getCache(tempDevice);
				if (cache == null) {
					cache = new ImageCache();
					ImageCache preCache = cacheManager.addCache(tempDevice,
							cache);
					if (preCache != null) {
						preCache.recycleCache();
					}
				}
				// The cache may give back a bitmap it evicted, and that bitmap is recycled here
				// because nothing else holds it.
				Bitmap discardBitmap = cache.addCache(thumbBitmap);
				if (discardBitmap != null) {
					Loger.d("getThumbnail",
							"updateDeviceThumb recycle thumbnail");
					discardBitmap.recycle();
				}
				handler.obtainMessage(MSG_GET_THUMBNAIL_SUCCESS, thumbBitmap)
						.sendToTarget();
			} else {
				// The count grows on every failed fetch and is not reset by successes. On the
				// fourth failure the tunnel is closed and the loop is stopped.
				mFailCount++;
				if (mFailCount > MAX_FAILED_COUNT) {
					this.stopThumbnail(true);
				}
				handler.obtainMessage(MSG_GET_THUMBNAIL_SUCCESS, thumbBitmap)
						.sendToTarget();
			}
		}
	}

	/**
	 * Failed snapshot fetches counted over the whole life of this manager and compared with
	 * MAX_FAILED_COUNT in updateDeviceThumb.
	 */
	private int mFailCount = 0;
}
