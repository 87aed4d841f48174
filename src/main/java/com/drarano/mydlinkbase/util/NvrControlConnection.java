/*
 * Logs in to an NVR and keeps a control session to it open. connect sends USERLOGIN with the
 * encoded password on a long-lived NuspRequest, and builds the camera list from the reply headers
 * in one of two layouts, depending on the reported version. It then hands that same socket to a
 * background TextSessionThread, which sends KEEPALIVE commands and reads incoming session
 * messages. After that it checks QUERYIODEV, probes each camera with DESCRIBE to mark it online,
 * and fills the online list. PTZ actions and the probes each open a separate short NuspRequest.
 * setAuth must come before connect, and sendCommand only works between connect and close.
 */
package com.drarano.mydlinkbase.util;

import com.drarano.mydlink.util.ErrorCodeUtil;
import com.drarano.mydlink.util.Utils;
import com.drarano.mydlinkbase.entity.AdvancedDevice;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class NvrControlConnection {

	/**
	 * Milliseconds between KEEPALIVE commands, so one is sent every 60 s.
	 */
	public static final int KEEP_ALIVE_TIME = 60000;

	/**
	 * After login this socket stays open and becomes the session thread's channel; close sets it
	 * to null, and connect creates a new one if needed.
	 */
	private NuspRequest mControlRequest = new NuspRequest();
	private String mUserSessionNo;
	private String mUrl, mPortString;
	private String mUserName, mPassword;
	/**
	 * CSeq counter, reset to 0 on each connect: USERLOGIN gets 0, QUERYIODEV gets 1, and each PTZ
	 * action takes the next value.
	 */
	private int mSeq;

	private List<AdvancedDevice> mNvrCameraList = new ArrayList<AdvancedDevice>();
	/**
	 * Holds the same AdvancedDevice objects as mNvrCameraList, not copies.
	 */
	private List<AdvancedDevice> mOnlineNvrCameraList = new ArrayList<AdvancedDevice>();

	private boolean mIsConnected = false;
	private TextSessionThread mSessionThread;

	public void setAuth(String usr, String pwd) {
		mUserName = usr;
		mPassword = pwd;
	}

	public boolean isConnected() {
		return mIsConnected;
	}

	public void connect(String url, String port) throws IOException {
		Loger.d("connnect");
		mSeq = 0;

		if (mControlRequest == null) {
			mControlRequest = new NuspRequest();
		}

		mUrl = url;
		mPortString = port;

		NuspRequest sessionRequest;
		Loger.d("control --> USERLOGIN " + mUserName);
		// The encoded password is sent as the request body right after the headers, and its length
		// goes into Password-Length; a null result sends length 0 and no body.
		byte[] password = Utils.sboxCrypt(mPassword, null);

		mControlRequest.setRequestMethod(NuspRequest.USERLOGIN);
		mControlRequest.setRequestProperty("CSeq", Integer.toString(mSeq++));
		mControlRequest.setRequestProperty("Username", mUserName);
		int pwdLength = (password != null ? password.length : 0);
		mControlRequest.setRequestProperty("Password-Length",
				Integer.toString(pwdLength));
		mControlRequest.setRequestProperty("HasTextSession", "1");
		mControlRequest.setRequestProperty("NUSP-Version", "2.0");
		mControlRequest.setRequestProperty("ClientCodepageCap", "65001");
		// A read timeout of Integer.MAX_VALUE milliseconds effectively removes the limit on this
		// socket, which the session thread keeps reading for the whole session.
		mControlRequest.setSoTimeOut(Integer.MAX_VALUE);

		mControlRequest.connect(url, port, password);

		// Start reading response
		Loger.d(mControlRequest.getResponseRawHeader());
		Loger.d("Status: " + mControlRequest.getStatusCode());

		int statusCode = mControlRequest.getStatusCode();

		if (statusCode != 200)
			throw new IOException("USERLOGIN method response status code = "
					+ statusCode);

		// Carried by the QUERYIODEV and PTZCONTROL requests to tie them to this login.
		mUserSessionNo = mControlRequest.getResponseProperty("User-Session-No");
		Loger.d(mUserSessionNo);
		// Parse FW version 1.2 or 1.0?
		String version = mControlRequest.getResponseProperty("Version");

		if (version == null) {
			version = mControlRequest.getResponseProperty("Server-Version");
		}

		// Without any version header the NVR firmware is not supported.
		if (version == null) {
			ErrorCodeUtil.setLastErrorCode(2);
			throw new IOException("MSI_EVENT_NVR_VERSION_NOT_SUPPORT");
		}

		// Indexed per-camera headers from 2.8.0 on, comma-separated lists before
		if (compareVersion(version, "2.8.0") >= 0) {
			parseCameras12();
		} else {
			parseCameras10();
		}

		Loger.d("control --> TextSessionThread start");
		// Started only after the login reply has been fully read and parsed, because the thread
		// takes over the same channel and reads everything that arrives on it.
		mSessionThread = new TextSessionThread();
		mSessionThread.start();

		Loger.d("control --> QUERYIODEV");
		sessionRequest = new NuspRequest();
		sessionRequest.setRequestMethod(NuspRequest.QUERYIODEV);
		sessionRequest
				.setRequestProperty("CSeq", Integer.toString(mSeq++));
		sessionRequest.setRequestProperty("User-Session-No", mUserSessionNo);
		// A separate connection; it is closed right after its status is read, whatever the result.
		sessionRequest.connect(url, port);

		statusCode = sessionRequest.getStatusCode();
		Loger.d(sessionRequest.getResponseRawHeader());
		sessionRequest.close();
		if (statusCode != 200) {
			// Tears down the control request and the session thread before failing.
			close();
			throw new IOException("QUERYIODEV method response status code = "
					+ statusCode);
		}

		// Probes the cameras one after another, each bounded by NuspRequest's default timeouts.
		getCamerasOnlineState();

		setOnlineCameraList();

		// Set last, so any exception above leaves the connection reported as not connected.
		mIsConnected = true;
	}

	/**
	 * Compares the dot-separated numeric parts from left to right: "2.9.1" against "2.8.0" gives 1
	 * at the second part. Inputs with different part counts return 0, and a non-numeric part
	 * throws NumberFormatException.
	 */
	private int compareVersion(String str1, String str2) {
		int result = 0;
		String[] strs1 = str1.split("\\.");
		String[] strs2 = str2.split("\\.");
		if (strs1.length == strs2.length) {
			for (int i = 0; i < strs1.length; i++) {
				int num1 = Integer.parseInt(strs1[i]);
				int num2 = Integer.parseInt(strs2[i]);
				if (num1 == num2) {
					continue;
				} else if (num1 < num2) {
					result = -1;
					break;
				} else {
					result = 1;
					break;
				}
			}
		}
		return result;
	}

	public String getUserName() {
		return mUserName;
	}

	public String getUrl() {
		return mUrl;
	}

	public String getPortString() {
		return mPortString;
	}

	public List<AdvancedDevice> getNvrCameraList() {
		return mNvrCameraList;
	}

	public String getUserSession() {
		return mUserSessionNo;
	}

	/**
	 * Needs the session thread created by connect and not yet cleared by close; the success flag
	 * returned by the thread is discarded.
	 */
	public void sendCommand(String command) {
		mSessionThread.sendCommand(command);
	}

	/**
	 * Opens a new connection for each action, addressed to mUrl + "live#" + the camera's cap (cap
	 * 3 gives "...live#3"). Errors are printed rather than thrown, and the status is read but not
	 * checked.
	 */
	public void performPTZAction(AdvancedDevice device, String action) {
		Loger.d("performPTZAction = " + action);
		NuspRequest req = new NuspRequest();

		req.setRequestMethod(NuspRequest.PTZCONTROL);
		req.setRequestProperty("CSeq", Integer.toString(mSeq++));

		req.setRequestProperty("User-Session-No", getUserSession());
		req.setRequestProperty("Control", action);

		try {
			req.connect(mUrl + "live#" + device.getCap(), mPortString);
			Loger.d("" + req.getResponseRawHeader());
			req.getStatusCode();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (req != null) {
				req.close();
			}
		}
	}

	/**
	 * The session thread runs on the control request's own channel, so closing the control request
	 * first also closes the socket that thread reads from.
	 */
	public void close() {
		mIsConnected = false;

		try {
			if (mControlRequest != null) {
				mControlRequest.close();
				mControlRequest = null;
			}

			if (mSessionThread != null) {
				mSessionThread.setState(false);
				mSessionThread.close();
				mSessionThread = null;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	
	/**
	 * Reads the indexed headers Camera-Names_i, Camera-Models_i and so on, for i from 0 to
	 * Camera-Count - 1; a missing count means no cameras. Cameras with a null or empty name are
	 * skipped, and j gives the kept cameras consecutive indices, so an index can differ from its
	 * i. Camera-ID_i and Channel-Numbers_i must hold numbers, otherwise Integer.parseInt throws
	 * NumberFormatException. A missing model becomes "NVR", and PTZ is on only for "1".
	 */
	private void parseCameras12() throws IOException {
		Loger.d("control --> parseCameras FW1.2");

		// FW1.2 parse (new)
		String field;
		mNvrCameraList.clear();

		field = mControlRequest.getResponseProperty("Camera-Count");
		int count = 0;

		if (field != null) {
			count = Integer.parseInt(field);
		}
		Loger.d("--->" + field);

		Loger.d("Camera count: " + count);
		int j = 0;
		for (int i = 0; i < count; i++) {
			AdvancedDevice camera;
			String name = mControlRequest.getResponseProperty("Camera-Names_"
					+ i);
			if (name == null)
				continue;
			if ("".equals(name))
				continue;

			String cameraModel = mControlRequest.getResponseProperty("Camera-Models_"
							+ i);

			if (cameraModel == null || cameraModel.length() <= 0) {
				cameraModel = "NVR";
			}

			int mydlinkno = Integer.parseInt(mControlRequest
					.getResponseProperty("Camera-ID_" + i));
			int cap = Integer.parseInt(mControlRequest
					.getResponseProperty("Channel-Numbers_" + i));
			String isPTZStr = mControlRequest
					.getResponseProperty("Camera-PTZs_" + i);

			camera = new AdvancedDevice();
			camera.setIndex(j++);
			camera.setDeviceType(AdvancedDevice.DeviceType.NVR_DEVICE);
			camera.setCap(cap);
			camera.setMydlinkno(mydlinkno);
			camera.setDeviceName(name);
			camera.setDeviceModel(cameraModel);
			if ("1".equals(isPTZStr)) {
				camera.features.ptz = true;
			} else {
				camera.features.ptz = false;
			}

			mNvrCameraList.add(camera);
		}

	}

	/**
	 * Each header is a comma-separated list, and a camera's index is its position in Camera-Names;
	 * ":::" entries make no camera but still use up a position. Example: names "A,:::,B" give A at
	 * index 0 and B at index 2, and models "m0,m1,m2" then give A m0 and B m2.
	 */
	private void parseCameras10() throws IOException {
		Loger.d("control --> parseCameras FW1.0");

		// FW1.0 Parse
		mNvrCameraList.clear();

		int index;
		// Camera Name
		String tmp = mControlRequest.getResponseProperty("Camera-Names");

		if (tmp != null) {
			String[] list = tmp.split(",");

			index = 0;
			for (String s : list) {
				if (!s.equals(":::")) {
					AdvancedDevice camera = new AdvancedDevice();
					camera.setIndex(index);
					camera.setDeviceName(s);
					camera.setDeviceType(AdvancedDevice.DeviceType.NVR_DEVICE);

					mNvrCameraList.add(camera);
				}
				index++;
			}
		}

		// Camera Model
		tmp = mControlRequest.getResponseProperty("Camera-Models");

		if (tmp != null) {
			String[] list = tmp.split(",");
			for (AdvancedDevice camera : mNvrCameraList) {
				index = camera.getIndex();
				// Cameras beyond the end of a shorter list keep whatever values they already have.
				if (index < list.length) {
					String deviceModel = list[index];

					if (deviceModel != null) {
						camera.setDeviceModel(deviceModel);
					} else {
						camera.setDeviceModel("");
					}
				}
			}
		}

		tmp = mControlRequest.getResponseProperty("Camera-PTZs");

		if (tmp != null) {
			String[] list = tmp.split(",");

			for (AdvancedDevice camera : mNvrCameraList) {
				index = camera.getIndex();
				if (index < list.length) {
					// Any value other than "0" enables PTZ.
					camera.features.ptz = (!list[index].equals("0"));
				}
			}
		}

		tmp = mControlRequest.getResponseProperty("Camera-ID");

		if (tmp != null) {
			String[] list = tmp.split(",");
			for (AdvancedDevice camera : mNvrCameraList) {
				index = camera.getIndex();
				if (index < list.length) {
					camera.setMydlinkno(Integer.parseInt(list[index]));
				}
			}
		}

		tmp = mControlRequest.getResponseProperty("ImmerVision-CameraPosition");
		if (tmp != null) {
			String[] list = tmp.split(",");

			for (AdvancedDevice camera : mNvrCameraList) {
				index = camera.getIndex();
				if (index < list.length) {
					//TODO: ImmerVision-CameraPosition
				}
			}
		}

		// Channel ID
		tmp = mControlRequest.getResponseProperty("Channel-Numbers");

		if (tmp != null) {
			String[] list = tmp.split(",");

			for (AdvancedDevice camera : mNvrCameraList) {
				index = camera.getIndex();
				if (index < list.length) {
					camera.setCap(Integer.parseInt(list[index]));
				}
			}
		}
		Loger.d("There are " + mNvrCameraList.size()
				+ " cameras connected to NVR device");

	}

	/**
	 * Requests the low-quality stream "live#<cap>_Low" with DESCRIBE, without a session number.
	 * The camera is marked offline first, so it ends online only on a 200; an IOException or any
	 * other status leaves it offline.
	 */
	private void getCamerasOnlineState() {

		for (AdvancedDevice camera : mNvrCameraList) {
			camera.setOnline(false);
			NuspRequest request = new NuspRequest();
			request.setRequestMethod(NuspRequest.DESCRIBE);
			request.setRequestProperty("CSeq", "0");
			request.setRequestProperty("Accept", "application/h264");
			try {
				request.connect(mUrl + "live#" + camera.getCap() + "_Low",
						mPortString);

				int code = request.getStatusCode();
				Loger.d(request.getResponseRawHeader());
				if (code == 200) {
					Loger.d("camera " + camera.getIndex() + " online");
					camera.setOnline(true);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (request != null) {
					request.close();
				}
			}

		}
	}

	public List<AdvancedDevice> getOnlineCameraList() {
		return mOnlineNvrCameraList;
	}

	/**
	 * Rebuilds the online list from the current camera list using the flags set by
	 * getCamerasOnlineState.
	 */
	public void setOnlineCameraList() {
		if (mOnlineNvrCameraList != null) {
			mOnlineNvrCameraList.clear();
		}

		for (AdvancedDevice camera : mNvrCameraList) {
			if (camera.getOnline()) {
				mOnlineNvrCameraList.add(camera);
				Loger.d("add");
			}
		}
		Loger.d("mOnlineNvrCameraList size = " + mOnlineNvrCameraList.size());

	}

	/**
	 * Switches the control socket to non-blocking mode and polls it with a Selector. Each pass of
	 * run waits up to 10 ms for incoming data, sends a KEEPALIVE once the keep-alive interval has
	 * passed, then sleeps 10 ms.
	 */
	private class TextSessionThread extends Thread {

		private SocketChannel mSessionChannel;
		private Selector mSelector;
		private long mStartTime, mEndTime;
		/**
		 * Cleared by setState(false), close or any failure; the run loop and the message walk both
		 * stop when it is false.
		 */
		private boolean mStateRunning = true;

		public TextSessionThread() {
		}

		public void setState(boolean isRun) {
			mStateRunning = isRun;
		}

		@SuppressWarnings("resource")
		private void processSessionCommand() throws IOException {
			Loger.d("processSessionCommand");
			StringBuilder sb = new StringBuilder();
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			int readLen = 0;
			int contentLen = 0;
			int index;

			while (mStateRunning) {
				readLen = mSessionChannel.read(buffer);

				if (readLen > 0) {
					sb.append(new String(buffer.array(), 0, readLen));
				} else {
					break;
				}
			}

			String all = sb.toString();

			// Walk through the buffered commands: header block, then
			// Content-Length bytes of data.
			while (mStateRunning) {
				if (all == null || all.length() <= 0) {
					Loger.d("NoCommand");
					mStateRunning = false;
					break;
				}

				// Points just past the blank line that ends the current header block.
				int offset = all.indexOf("\r\n\r\n") + 4;

				String[] headers = all.split("\r\n");

				if (headers != null && headers.length > 0) {
					String[] strs = headers[0].split(" ");
					if (strs == null) {
						break;
					}

					// Try read Content-Length
					index = all.indexOf("Content-Length:");
					Loger.d("index = " + index + " " + all);

					if (index != -1) {
						String strLen = all.substring(index
								+ "Content-Length:".length(), all.indexOf(
								"\r\n", index));
						contentLen = Integer.parseInt(strLen);
					}

					if ((contentLen > 0 && (offset + contentLen) < all.length())) {

					}
					// The command word is the first token of the first line; an unrecognised word
					// returns null and stops processing of the rest of the data.
					TextSession.CommandType command = TextSession.getInstance()
							.getCommandType(strs[0]);
					if (command == null) {
						break;
					}

					switch (command) {
					case EACK:
						Loger.d("EACK");
						break;
					case EKICKBYSERVER:
						Loger.d("EKICKBYSERVER");
						break;
					case EPROFILEINFO:
						Loger.d("EPROFILEINFO");
						break;
					case EEVENTACTIONINFO:
						Loger.d("EEVENTACTIONINFO");
						break;
					case ETEXTTRANSACTION:
						Loger.d("ETEXTTRANSACTION");
						break;
					case ETEXTCONNECTDATA:
						Loger.d("ETEXTCONNECTDATA");
						break;
					default:
						break;
					}

				}

				// Moves to the next message: with the blank line at position 36 the offset is 40,
				// so with Content-Length 10 and 60 characters in all, the next message starts at
				// 50; if nothing remains, the walk ends.
				if ((offset + contentLen) < all.length()) {
					all = all.substring(offset + contentLen, all.length());
				} else {
					break;
				}
			}
		}

		/**
		 * Synchronized so that the thread's keepalives and commands sent from other threads do not
		 * interleave their writes. Any exception, including a channel already closed and set to
		 * null, returns false.
		 */
		public synchronized boolean sendCommand(String command) {
            Loger.d("command --> " + command);
			try {
				mSessionChannel.write(ByteBuffer.wrap(command.getBytes()));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			return true;
		}

		/**
		 * Sets the fields to null, so a repeated call skips the channel and the selector.
		 */
		public void close() {
			Loger.d("close");
			try {
				mStateRunning = false;
				if (mSessionChannel != null) {
					mSessionChannel.close();
					mSessionChannel = null;
				}
				if (mSelector != null) {
					mSelector.close();
					mSelector = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * If this fails, the running flag is cleared, so run skips its loop and closes straight
		 * away.
		 */
		private void configureNonBlocking() {
			try {
				mSelector = Selector.open();
				mSessionChannel = mControlRequest.getSocketChannel();
				mSessionChannel.configureBlocking(false);
				mSessionChannel.register(mSelector, SelectionKey.OP_READ);
			} catch (Exception e) {
				mStateRunning = false;
				Loger.d("Change to non-blocking mode failed");
			}
		}

		/**
		 * Removing the key after processing means the next select reports it only when new data
		 * arrives; any exception stops the thread.
		 */
		private void dispatchCommand() {
			try {
				int n = mSelector.select(10);
				if (n > 0) {
					for (SelectionKey key : mSelector.selectedKeys()) {
						if (key.isReadable()) {
							processSessionCommand();
							mSelector.selectedKeys().remove(key);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				mStateRunning = false;
			}
		}

		private void trySleep(int time) {
			try {
				Thread.sleep(time);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		/**
		 * mStartTime is advanced even when the send fails, but a failed send also stops the
		 * thread.
		 */
		private void keepAlive() {
			mEndTime = System.currentTimeMillis();
			if ((mEndTime - mStartTime) >= KEEP_ALIVE_TIME) {
				if (!sendCommand(TextSession.genCommand("KEEPALIVE"))) {
					Loger.d("sendCommand failed. Abort TextSession Thread");
					mStateRunning = false;
				}
				mStartTime = mEndTime;
			}
		}

		@Override
		public void run() {
			configureNonBlocking();
			mStartTime = System.currentTimeMillis();
			sendCommand(TextSession.genCommand("KEEPALIVE"));
			while (mStateRunning) {
				dispatchCommand();
				keepAlive();
				trySleep(10);
			}
			close();
		}
	}
}
