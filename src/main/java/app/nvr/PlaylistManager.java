/*
 * Runs a NUSP client session with an NVR and keeps the list of its cameras. open stores the
 * address and credentials and builds the NuspClient, which hands each command reply back to
 * onResult. onResult turns those replies into numbered events for the one listener. A successful
 * login parses the camera list in one of two header layouts, chosen by server version, then starts
 * a TextSessionThread on the reply's socket channel, probes each camera and sends event 1. connect
 * sets the connecting flag so the DESCRIBE reply leads to SETUP and the Session reply leads to
 * PLAY; currentDevice, sessionId and the stream ends are shared between those steps.
 */
package app.nvr;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.device.Device;
import app.connection.GlobalState;
import app.log.AppLog;
import app.net.IoUtils;
import app.rentefen.CameraInfo;
import app.rentefen.CommandResponse;
import app.rentefen.EventListener2;
import app.rentefen.NuspClient;
import app.rentefen.NuspRequest;
import app.rentefen.ResultListener;
import app.rentefen.TextCommands;

public class PlaylistManager implements ResultListener {
	/**
	 * Created on the first getInstance call and shared by every caller after that.
	 */
	private static PlaylistManager instance = null;
	private String user;
	private String password;
	private String key;
	private String baseUrl;
	private NuspClient client;
	private EventListener2 listener;
	private CameraInfo currentDevice;
	/**
	 * Replaced only when a DESCRIBE reply body of exactly HEADER_LEN bytes arrives, so it can keep
	 * an earlier reply's header.
	 */
	private NuspFileHeader fileHeader;
	/**
	 * Stream ends taken from the reply that carries the Session header, returned as-is by
	 * getInputStream and getOutputStream.
	 */
	private InputStream input;
	private OutputStream output;
	/**
	 * Session header of that reply; PLAY and teardown need it.
	 */
	private String sessionId;
	/**
	 * User-Session-No from the login reply, or the value passed to connectSession; SETUP, PTZ
	 * commands and reconnect all use it.
	 */
	private String userSession;
	private String  logTag = "NvrCtrl";
	/**
	 * Cleared and rebuilt on each successful login; getPlaylist hands out this same list.
	 */
	private List cameras = new ArrayList();	
	private TextSessionThread textSession;
	/** Set by connect: describe, setup and play of the current entry follow each other. */
	private boolean connecting;

	/**
	 * Events raised while no listener is set are dropped.
	 */
	private void notifyListener(int eventType, Object eventData) {
		if (listener != null) {
			listener.onEvent(eventType, eventData);
		}
	}

	/**
	 * Compares dot-separated numeric versions segment by segment: "3.0.1" against "2.8.0" gives 1
	 * at the first segment, and "2.7.9" gives -1 at the second.
	 */
	private int compareVersion(String s, String t) {
		String[] vals1 = s.split("\\.");
		String[] vals2 = t.split("\\.");
		int result = 0;

		// When the segment counts differ no segment is read and the result stays 0, so "2.8"
		// against "2.8.0" counts as equal.
		if (vals1.length == vals2.length) {
			int index = 0;
			while (index < vals1.length) {
				// A segment that is not a number makes parseInt throw NumberFormatException.
				int val1 = Integer.parseInt(vals1[index]);
				int val2 = Integer.parseInt(vals2[index]);
				if (val1 == val2) {
					index++;
					continue;
				}
				else {
					if (val1 < val2)
						result = -1;
					else
						result = 1;
					break;
				}
			}
		}

		return result;
	}
	
	/**
	 * Reads comma-separated lists, one slot per NVR position, and matches later lists to cameras
	 * by the position saved in statusCode.
	 */
	private void parseCamerasFw10(Map headers) throws IOException {
		String value;
		CameraInfo device;
		String[] values;
		int index;

		AppLog.debug(logTag, "parseCameras10", "control --> parseCameras FW1.0");
		
		cameras.clear();
		value = (String)headers.get("Camera-Names");		
		if (value != null) {
			// Parse Camera Names.
			values = value.split(",");
			// index counts every slot, ":::" placeholders included. For example, names "A,:::,B"
			// give A position 0 and B position 2, so a models list "m0,m1,m2" gives B the model
			// m2.
			index = 0;
			for (String name : values) {
				if (name.equals(":::") == false) {
					device = new CameraInfo();
					device.setStatusCode(index);
					device.setPlayUrl(name);
					device.setStreamHandler(Device.DeviceType.NVR_DEVICE);
					cameras.add(device);
				}				
				index++;				
			}
		}
		value = (String) headers.get("Camera-Models");
		if (value != null) {
			// Parse Camera Models.
			values = value.split(",");
			for (Iterator i = cameras.iterator(); i.hasNext();) {
				device = (CameraInfo) i.next();
				index = device.getStatusCode();
				// A shorter list leaves the cameras past its end unchanged.
				if (index < values.length) {
					value = values[index];
					if (value != null)
						device.setStreamName(value);
					else
						device.setStreamName("");
				}
			}
		}
		
		value = (String)headers.get("Camera-PTZs");
		if (value != null) {
			// Parse Camera PTZ.
			values = value.split(",");
			for (Iterator i = cameras.iterator(); i.hasNext();) {
				device = (CameraInfo)i.next();
				index = device.getStatusCode();
				if (index < values.length) {
					// Any value other than "0" turns PTZ on.
					device.request.ptz = values[index].equals("0") == false;					
				}				
			}
		}

		value = (String)headers.get("Camera-ID");
		if (value != null) {
			// Parse Camera ID.
			values = value.split(",");
			for (Iterator i = cameras.iterator(); i.hasNext();) {
				device = (CameraInfo) i.next();
				index = device.getStatusCode();
				if (index < values.length) {
					// A non-numeric ID throws NumberFormatException, which the IOException handler
					// in onResult does not catch.
					device.setChannelId(Integer.parseInt(values[index]));
					device.setChannelId(Integer.valueOf(values[index]));
				}
			}
		}

		value = (String) headers.get("ImmerVision-CameraPosition");
		if (value != null) {
			// Parse ImmerVision Camera
			values = value.split(",");
			for (Iterator i = cameras.iterator(); i.hasNext();) {
				device = (CameraInfo) i.next();
				index = device.getStatusCode();
				if (index < values.length) {

				}
			}
		}
		
		value = (String)headers.get("Channel-Numbers");
		if (value != null) {
			// Parse NVR Channel.
			values = value.split(",");
			for (Iterator i = cameras.iterator(); i.hasNext();) {
				device = (CameraInfo) i.next();
				index = device.getStatusCode();
				if (index < values.length) {
					// The NVR channel number is kept in retryCount, and probeOnline builds its
					// stream URL from it.
					device.setRetryCount(Integer.parseInt(values[index]));
				}
			}
		}

		AppLog.debug(logTag, "parseCameras10", 
				"There are " + cameras.size() +" cameras connected to NVR device");
	}
	
	/**
	 * Reads per-camera headers with a numeric suffix ("Camera-Names_0", "Camera-ID_0", and so on)
	 * for each i below Camera-Count.
	 */
	private void parseCamerasFw12(Map headers) throws IOException {
		String value;
		CameraInfo device;
		int camCount, index, id;
		int channel;
		String deviceName, deviceModel, ptzSupport;

		AppLog.debug(logTag, "parseCameras12", "control --> parseCameras FW1.2");
		cameras.clear();
		camCount = 0;
		value = (String)headers.get("Camera-Count");
		if (value != null) {
			// Without a Camera-Count header the loop runs zero times and the list stays empty.
			camCount = Integer.parseInt(value);			
		}
		
		AppLog.debug(logTag, "parseCameras12", "--->" + value);		
		AppLog.debug(logTag, "parseCameras12", "Camera count: " 
				+ camCount);

		index = 0;
		for (int i = 0; i < camCount; i++) {
			deviceName = (String)headers.get("Camera-Names_" + i);
			if (deviceName == null || "".equals(deviceName)) {
				// An empty or missing name skips the slot without using up a list position.
				continue;
			}
			deviceModel = (String)headers.get("Camera-Models_" + i);
			if (deviceModel == null || deviceModel.length() <= 0) {
				deviceModel = "NVR";
			}
			value = (String)headers.get("Camera-ID_" + i);
			// A missing or non-numeric ID or channel throws NumberFormatException, which the
			// IOException handler in onResult does not catch.
			id = Integer.parseInt(value);
			value = (String)headers.get("Channel-Numbers_" + i);
			channel = Integer.parseInt(value);
			value = (String)headers.get("Camera-PTZs_" + i);
			ptzSupport = value;

			device = new CameraInfo();
			// Unlike the older layout, statusCode here is the dense position in the list: skipped
			// slots leave no gaps.
			device.setStatusCode(index++);
			device.setStreamHandler(Device.DeviceType.NVR_DEVICE);
			device.setRetryCount(channel);
			device.setChannelId(id);
			device.setPlayUrl(deviceName);
			device.setStreamName(deviceModel);
			// Only the exact value "1" turns PTZ on.
			if ("1".equals(ptzSupport)) {
				device.request.ptz = true;
			}
			else {
				device.request.ptz = false;
			}
			cameras.add(device);	
		}		
	}

	@Override
	public void onResult(int request, int code, CommandResponse data) {
		switch (request) {
		case 1:
			if (code == 200) {
				Map headers = data.headers;
				userSession = (String) headers.get("User-Session-No");
				String value = (String) headers.get("Version");
				if (value == null) {
					value = (String) headers.get("Server-Version");
				}
				if (value != null) {
					try {
						// A version of 2.8.0 or higher selects the suffixed header layout. "3.0.1"
						// and "2.8.0" parse that way, "2.7.9" the older way.
						if (compareVersion(value, "2.8.0") >= 0) {							
							parseCamerasFw12(headers);
						} else {
							parseCamerasFw10(headers);
						}
					} catch (IOException e) {
						AppLog.error(logTag, "OnCmdRsp", 
								"control -->" + e.getMessage());
						// After a parse error, event 2 is sent, but the text session, probes and
						// event 1 below still follow.
						GlobalState.setSecondaryValue(5);
						notifyListener(2, null);
					}
				} 
				else {					
					// With no version header nothing is parsed, so cameras keeps its earlier
					// contents before the steps below run.
					GlobalState.setSecondaryValue(2);
					notifyListener(100, null);
				}
				AppLog.debug(logTag, "OnCmdRsp", 
						"control --> TextSessionThread start");
				textSession = new TextSessionThread(data.channel);
				textSession.start();
				// The probes run one after another and block, so by the time event 1 arrives every
				// listed camera has its online flag set.
				for (Object camera : cameras) probeOnline((CameraInfo) camera);
				notifyListener(1, userSession);
			}
			else {
				notifyListener(2, null);
			}
			break;

		case 2:
			if (code == 200) {
				notifyListener(3, null);
			}
			else {
				notifyListener(4, null);
			}
			break;

		// NUSP_CMD_QUERYDEVICE_ONLINE
		case 3:
			CameraInfo d = data.device;
			if (d != null) {				
				if (code == 200) {
					d.setOnline(true);
				}
				else {
					d.setOnline(false);
				}
			}
			else {
				AppLog.error(logTag, "NvrCtrl.OnCmdRsp", 
						"NUSP_CMD_QUERYDEVICE_ONLINE -- return NVRdevice is null");
			}
			// Event 5 is sent even when the reply names no camera, and then carries null.
			notifyListener(5, d);
			break;
			
		// NUSP_CMD_DESCRIBE
		case 5:
			if (code == 200) {							
				Map headers = data.headers;
				String value = (String) headers.get("Content-Length");
				if (value != null) {					
					int len = Integer.parseInt(value);	
					AppLog.debug(logTag, "OnCmdRsp", 
							"DESCRIBE NUSP FILE HEADER length = " + len);
					// Only a body of exactly 64 bytes is read as the header. Any other length
					// sends event 7, but the code still goes on to event 6.
					if (len == NuspFileHeader.HEADER_LEN) {
						AppLog.debug(logTag, "OnCmdRsp", 
								"Read NUSP FILE HEADER");
						InputStream input = data.input;
						fileHeader = new NuspFileHeader();							
						try {
							// readFully fills all 64 bytes or throws, and the stream is closed
							// once the header has been read.
							IoUtils.readFully(input, fileHeader.getBytes());
							input.close();
						} catch (IOException e) {
							AppLog.error(logTag, "OnCmdRsp", 
									"NUSP_CMD_DESCRIBE:" + e.getMessage());
							notifyListener(7, null);							
						}	
						AppLog.debug(logTag, "OnCmdRsp", 
								fileHeader.toString());
					}
					else {
						AppLog.debug(logTag, "OnCmdRsp", 
								"header length = " + len);
						notifyListener(7, null);
					}								
				}
				// While connecting, the header's width, height and type are copied onto the
				// current camera, then SETUP is sent on the user session.
				if (connecting && fileHeader != null) {
					currentDevice.setWidth(fileHeader.getWidth());
					currentDevice.setHeight(fileHeader.getHeight());
					currentDevice.setMode(fileHeader.getType());
					startUserSession();
				}
				notifyListener(6, fileHeader);				
			}
			else {
				// A failed DESCRIBE ends the connect chain, so no SETUP follows.
				connecting = false;
				notifyListener(7, null);
			}
			break;
			
		case 6:
			if (code == 200) {
				Map headers = data.headers;
				sessionId = (String) headers.get("Session");
				input = data.input;
				output = data.output;
				if (sessionId == null || sessionId.length() <= 0) {
					String id = data.request;
					AppLog.debug(logTag, "OnCmdRsp", 
							"Wrong session id (" + id + ")");
					notifyListener(9, null);
				}
				notifyListener(8, null);				
				// Continues the connect chain with PLAY on the session just received.
				if (connecting) startSession();
			}
			else {
				connecting = false;
				notifyListener(9, null);
			}
			break;
			
		case 7:
			// Whatever the status, the PLAY reply ends the connect chain.
			connecting = false;
			if (code == 200) {
				notifyListener(10, null);
			}
			else {
				notifyListener(11, null);
			}
			break;
			
		case 4:
			if (code == 200) {
				notifyListener(12, null);
			}
			else {
				notifyListener(13, null);
			}
			break;
		}
	}

	/**
	 * Probes a camera's "_Low" stream with DESCRIBE, as the older NVR connection does after login,
	 * so the camera list offers only the channels that answer 200.
	 */
	private void probeOnline(CameraInfo camera) {
		NuspRequest request = new NuspRequest();
		request.setMethod("DESCRIBE");
		request.addHeader("CSeq", "0");
		request.addHeader("Accept", "application/h264");
		try {
			request.connect(baseUrl + "live#" + camera.getRetryCount() + "_Low", user, null);
			camera.setOnline(request.getStatusCode() == 200);
		} catch (IOException e) {
			// Any I/O failure marks the camera offline instead of passing the error on.
			camera.setOnline(false);
		} finally {
			request.close();
		}
	}

	public static PlaylistManager getInstance() {
		if (instance == null) {
			instance = new PlaylistManager();
		}
		return instance;
	}

	public void open(String nvrIp, String user, String password, String key, EventListener2 listener) {
		// Must run before start or any other method that uses client, since client is created
		// here; each call replaces the client.
		baseUrl = "nusp://" + nvrIp + "/";
		this.user = user;
		this.password = password;
		this.key = key;
		this.listener = listener;
		client = new NuspClient(password, key, this);
	}

	public void start() {
		// The reply arrives in onResult as request 1.
		client.login(baseUrl, user);
	}

	/** Logs in again with the same credentials at the NVR's new address and port (event 1 when done). */
	public void restart(String nvrIp, String port, EventListener2 listener) {
		open(nvrIp, port, password, key, listener);
		start();
	}

	public void stop() {
		// Tears down the open session while the client still runs, then stops all of the client's
		// work.
		releaseSession();
		client.stopAll();
	}

	public void startSession() {
		// Uses sessionId, which is set only once a Session reply has arrived.
		client.play(sessionId);
	}

	public void selectDevice(CameraInfo device) {
		currentDevice = device;
		// With connecting false, the reply only raises event 6 or 7.
		client.describe(device);
	}

	public CameraInfo getCurrent() {
		return currentDevice;
	}

	public void setCurrent(CameraInfo device) {
		currentDevice = device;
	}

	/**
	 * Opens the current entry's live stream: DESCRIBE gives its size and codec, SETUP on the user
	 * session opens the stream connection (event 8: getInputStream is ready), PLAY starts it (event 10).
	 */
	public void connect() {
		// currentDevice must already be set through setCurrent or selectDevice, because this
		// re-describes it.
		connecting = true;
		selectDevice(currentDevice);
	}

	public void setCallback(EventListener2 listener) {
		this.listener = listener;
	}

	public void connectDevice(CameraInfo device) {
		// The reply comes back as request 3 and sets the camera's online flag.
		client.queryOnlineState(device);
	}
	
	public void sendDeviceRequest(CameraInfo device, String request, String session) {
		client.sendPtzCommand(device, request, session);
	}
	
	public void sendPtzCommand(String request) { 
		// Sends to the current camera on the user session from login.
		sendDeviceRequest(currentDevice, request, userSession);
	}
	
	public InputStream getInputStream() {
		return input;
	}
	
	public OutputStream getOutputStream() {
		return output;
	}

	public void reconnect() {
		// Calls the listener directly, so unlike notifyListener this throws when no listener is
		// set.
		if (userSession != null && !userSession.isEmpty() )
			connectSession(userSession);
		else
			listener.onEvent(4, null);		
	}
	
	public void connectSession(String userSession) {
		if ( userSession != null && !userSession.isEmpty()) {
			this.userSession = userSession;
			client.queryIoDevice(userSession);		
		}
		else
			listener.onEvent(4, null);			
	}
	
	public List getPlaylist() {
		// The same live list that the next login clears and refills.
		return cameras;
	}
	
	public void startUserSession() {		
		// The reply comes back as request 6 and carries the Session header and stream ends.
		client.setup(this.userSession);		
	}
	
	public void pause() {
		releaseSession();
		client.stopSetup();
	}
	
	public void releaseSession() {
		// Sends TEARDOWN only when a camera is selected and a non-empty session id is held;
		// otherwise does nothing.
		if (currentDevice != null && sessionId != null && !sessionId.isEmpty()) {
			client.teardown(currentDevice, sessionId);
		}
	}
	
	

	/**
	 * NUSP text session for the PlaylistManager client
	 *
	 */
	private class TextSessionThread extends Thread {
		/**
		 * Socket channel from the login reply, closed and set to null by close.
		 */
		private SocketChannel channel;
		private Selector selector;
		/**
		 * Cleared by close and by any select, read or keep-alive failure; run leaves its loop once
		 * it is false.
		 */
		private boolean running = true;
		/**
		 * lastTime is when the last KEEPALIVE went out; keepAlive measures the 60 s interval from
		 * it.
		 */
		private long lastTime, now;  // for keep-alive

		public TextSessionThread(SocketChannel channel) {
			this.channel = channel;
		}

		/**
		 * Runs first in run. Reading through the selector needs non-blocking mode, and a failure
		 * here stops the loop.
		 */
		private void configureNonBlocking() {
			try {
				selector = Selector.open();
				channel.configureBlocking(false);
			    channel.register(selector, SelectionKey.OP_READ);
			} 
			catch (Exception e) {
				running = false;
				AppLog.error(logTag, "configureNonBlocking", 
						"Change to non-blocking mode failed (" + e.getMessage() + ")");
			}
		}

		private void dispatchCommands() {
			try {
			    // Waits at most 10 ms for the channel to become readable, so keepAlive still runs
			    // on time.
			    int channels = selector.select(10);
			    if (channels > 0) {
			    	Set keys = selector.selectedKeys();
			    	for (Iterator i = keys.iterator(); i.hasNext();) {
			    		SelectionKey key = (SelectionKey)i.next();
			    		if (key.isReadable()) {
			    			processSessionCommands();
			    			// A selector leaves handled keys in its selected set, so the key is
			    			// removed here to avoid handling it again.
			    			keys.remove(key);
			    		}
			    	}
			    }
			}
	        catch (Exception e) {
	        	AppLog.error(logTag, "dispatchCommand", 
	        			"Exception --> " + e.getMessage());
	        	running = false;
	        }
		}

		/**
		 * Keep-Alive: sends a KEEPALIVE command once every 60 seconds.
		 */
		private void keepAlive() {
			now = System.currentTimeMillis();
			if (now - lastTime >= 60000L) {
				// A failed write stops the thread; lastTime moves forward either way.
				if (sendCommand(TextCommands.formatCommand("KEEPALIVE")) == false) {
					AppLog.debug(logTag, "keepAlive", 
							"sendCommand failed. Abort TextSession Thread");
					running = false;
				}
				lastTime = now;
			}
		}

		/**
		 * Process text commands that are received from server:
		 * -- ACK
		 * -- KICKBYSERVER
		 * -- PROFILEINFO
		 * -- EVENTACTIONINFO
		 * -- TEXTTRANSACTION
		 * -- TEXTCONNECTDATA
		 */

		@SuppressWarnings("incomplete-switch")
		private void processSessionCommands() throws IOException {
			
			AppLog.debug(logTag, "TextSessionThread", "processSessionCommand");
			StringBuilder builder = new StringBuilder();
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			while (running) {
				// In non-blocking mode read returns 0 once the socket is drained and -1 at end of
				// stream; both end the read loop.
				int count = channel.read(buffer);
				if (count <= 0)
					break;
				// Each chunk of up to 1024 bytes is decoded on its own with the platform charset.
				String s = new String(buffer.array(),0,count);
				builder.append(s);
				buffer.clear();
			}	
			
			String text = builder.toString();
			String[] lines;
			String value;
			int start, contentLength = 0, index;

			while (running) {
				// An empty read, which is what a closed peer gives, stops the whole thread, not
				// just this pass.
				if (text == null || text.length() <= 0) {
					AppLog.debug(logTag, "TextSessionThread", "NoCommand");
					running = false;
					break;
				}
				// start is the index just past the blank line after the headers. For "ACK
				// NUTEXTSESSION/1.0\r\nContent-Length:0\r\n\r\n" the blank line begins at 39, so
				// start is 43, the full length.
				start = text.indexOf("\r\n\r\n") + 4;
				lines = text.split("\r\n");
				if (lines != null && lines.length > 0) {
					String[] fields;
					TextCommands.CommandType command;
					fields = lines[0].split(" ");
					if (fields == null)
						break;
					index = text.indexOf("Content-Length:");
					AppLog.debug(logTag, "TextSessionThread", 
							"index = " + index+" "+text);
					if (index != -1) {
						// The value must be bare digits; a space after the colon makes parseInt
						// throw, and dispatchCommands then stops the thread.
						value = text.substring(index + "Content-Length:".length(),
								text.indexOf("\r\n", index));
						contentLength = Integer.parseInt(value);
					}
					command = TextCommands.getInstance().findCommand(fields[0]);
					// An unknown first word ends parsing, and any messages after it in the same
					// read are dropped.
					if (command == null)
						break;
					switch (command) {
					case EACK:
						AppLog.debug(logTag, "TextSessionThread",
								"EACK");
						break;
					case EKICKBYSERVER:
						AppLog.debug(logTag, "TextSessionThread",
								"EKICKBYSERVER");
						break;
					case EPROFILEINFO:
						AppLog.debug(logTag, "TextSessionThread",
								"EPROFILEINFO");
						break;
					case EEVENTACTIONINFO:
						AppLog.debug(logTag, "TextSessionThread",
								"EEVENTACTIONINFO");
						break;
					case ETEXTTRANSACTION:
						AppLog.debug(logTag, "TextSessionThread",
								"ETEXTTRANSACTION");
						break;
					case ETEXTCONNECTDATA:
						AppLog.debug(logTag, "TextSessionThread",
								"ETEXTCONNECTDATA");
						break;
					}
					// Skips the body to the next message; in the example, 43 + 0 reaches the end,
					// so the loop stops.
					start += contentLength;
					if (start >= text.length()) {
						break;
					}
					text = text.substring(start, text.length());
				}
			}
		}

		/**
		 * An interrupt is logged and then ignored, so the loop in run keeps going.
		 */
		private void trySleep(int millis) {
			try {
				Thread.sleep(millis);
			} catch (InterruptedException e) {
				AppLog.error(logTag, "trySleep", 
						"Exception --> " + e.getMessage());
			}
		}

		/**
		 * Both fields are set to null after closing, so a second call only logs.
		 */
		public void close() {
			AppLog.debug(logTag, "close", "close");
			try {
				running = false;
				if (channel != null) {
					channel.close();
					channel = null;
				}
				if (selector != null) {
					selector.close();
					selector = null;
				}
			} 
			catch (Exception e) {
				AppLog.error(logTag, "close", 
						"Exception --> " + e.getMessage());
			}
		}
		
		/**
		 * Synchronized so writes from this thread and other callers do not interleave. Returns
		 * true when the write succeeded and false when it threw.
		 */
		public synchronized boolean sendCommand(String cmd) {
			AppLog.debug(logTag, "sendCommand", "command --> " + cmd);
			boolean error = true;
			try {
				channel.write(ByteBuffer.wrap(cmd.getBytes()));
			}
			catch (Exception e) {
				AppLog.error(logTag, "sendCommand", 
						"Exception --> " + e.getMessage());
				error = false;
			}
			return error;
		}

		@Override
		public void run() {
			configureNonBlocking();
			lastTime = System.currentTimeMillis();	
			 // Send first keep-alive command.
			sendCommand(TextCommands.formatCommand("KEEPALIVE"));
			while (true) {
				if (running == false)
					break;
				dispatchCommands();
				keepAlive();
				trySleep(10);
			}
			close();
		}
	} // class TextSessionThread

	/**
	 * A 64-byte little-endian header: tag int at 0, type short at 4, width at 6, height at 8,
	 * frame rate at 10, OSD int at 12.
	 */
	public class NuspFileHeader {
		public static final int HEADER_LEN = 64;

		private ByteBuffer buffer;

		public NuspFileHeader() {
			buffer = ByteBuffer.wrap(new byte[HEADER_LEN]);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.limit(HEADER_LEN);
		}

		public byte[] getBytes() {
			return buffer.array();
		}

		public short getType() {
			// Every getter seeks to its own absolute offset first, so the getters can be called in
			// any order.
			buffer.position(4);
			return buffer.getShort();
		}

		public short getFrameRate() {
			buffer.position(10);
			return buffer.getShort();
		}

		public short getHeight() {
			buffer.position(8);
			return buffer.getShort();
		}

		public int getOsd() {
			buffer.position(12);
			return buffer.getInt();
		}

		public int getTag() {
			buffer.position(0);
			return buffer.getInt();
		}

		public short getWidth() {
			buffer.position(6);
			return buffer.getShort();
		}

		@Override
		public String toString() {
			return String.format("TAG: 0x%08x TYPE: 0x%04x WIDTH: %d HEIGHT: %d FRAME_RATE: %d OSD: %d",
					new Object[] { getTag(), getType(), getWidth(),
					getHeight(), getFrameRate(), getOsd() });
		}
	}
}
