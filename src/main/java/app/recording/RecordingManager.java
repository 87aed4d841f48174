/*
 * Keeps a mydlinkNo and its own copy of a server config, and before each query pushes both into
 * the shared RecordingClient, since every manager uses the same client instance and would
 * otherwise send with another manager's settings.
 */
package app.recording;

import app.net.ServerConfig;

import java.util.HashMap;

public class RecordingManager {
	ServerConfig serverInfo;
	private int mydlinkNo = 0;
	private String userName = "admin";
	private String password = "";
	private String address = "192.168.0.1";
	private int port = 0;

	public RecordingManager(int mydlinkNo, ServerConfig info) {
		setup(mydlinkNo, info);
	}

	private void applySettings() {
		RecordingClient.getInstance().setConfig(serverInfo);
		RecordingClient.getInstance().setMydlinkNo(mydlinkNo);
	}

	public int queryEvent(HashMap params, RecordingClient.ResponseListener listener) {
		applySettings();
		return RecordingClient.getInstance().queryEvent(params, listener);
	}

	public int queryTimeRange(HashMap params, RecordingClient.ResponseListener listener) {
		applySettings();
		return RecordingClient.getInstance().queryTimeRange(params, listener);
	}

	public void setup(int mydlinkNo, ServerConfig info) {
		this.mydlinkNo = mydlinkNo;
		// The ServerConfig is created once and refilled by copy on each setup.
		if (serverInfo == null) {
			serverInfo = new ServerConfig();
		}
		ServerConfig.copyFrom(serverInfo, info);
	}
}
