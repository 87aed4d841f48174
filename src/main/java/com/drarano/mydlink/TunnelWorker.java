/*
 * createTunnel starts one background thread that probes the LAN address and then the UPnP address.
 * The first address whose info.cgi reports the device's MAC sets connType and sends READY. If
 * neither matches and the thread was not interrupted, it sends ERROR with CONNECT_TIMEOUT instead.
 * READY and ERROR are delivered on the worker thread, while CLOSED comes on the thread that calls
 * stopTunnel. getTunnel turns the resulting connType into a port, so it gives 0 until a probe has
 * succeeded. setDevice must be called before createTunnel.
 */
package com.drarano.mydlink;

import com.drarano.mydlink.entity.Device;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds a way to a device: its LAN address first, then its UPnP (remote) address, each checked by
 * asking /common/info.cgi for the device's MAC. Ports come from the device info: [0]/[1] are the
 * LAN http/https ports, [2]/[3] the remote ones. Listeners hear READY, ERROR or CLOSED.
 */
public class TunnelWorker {

	/**
	 * Internal state read by getTunnel and isSupportMultiTunnel; this class itself only ever sets
	 * INIT, UNKNOW, LOCAL and REMOTE.
	 */
	public enum ConnType { INIT, UNKNOW, LOCAL, REMOTE, RELAY }

	public enum TunnelConnState { TUNNEL_CONN_STATE_ERROR, TUNNEL_CONN_STATE_NOT_READY, TUNNEL_CONN_STATE_READY, TUNNEL_CONN_STATE_CLOSED }

	public enum TunnelConnType { TUNNEL_CONN_TYPE_INIT, TUNNEL_CONN_TYPE_UNKNOW, TUNNEL_CONN_TYPE_LOCAL, TUNNEL_CONN_TYPE_REMOTE, TUNNEL_CONN_TYPE_RELAY }

	public enum TunnelErrorCode {
		TUNNEL_ERROR_CODE_NO_ERROR, TUNNEL_ERROR_CODE_INTERNAL_ERROR, TUNNEL_ERROR_CODE_CONNECT_TIMEOUT,
		TUNNEL_ERROR_CODE_MAX_USERS, TUNNEL_ERROR_CODE_RELAY_SERVER_FULL, TUNNEL_ERROR_CODE_DEVICE_NOT_READY,
		TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT, TUNNEL_ERROR_CODE_MAC_MISSMATCH,
		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER, TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT,
		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL,
		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1, TUNNEL_ERROR_CODE_FOR_CLEAN,
		TUNNEL_ERROR_CODE_UNKNOWN
	}

	public interface OnTunnelWorkerListener {
		void onTunnelState(Device device, TunnelConnState state, TunnelConnType type, TunnelErrorCode errorCode);

		void onDeviceInfo(Device device);
	}

	private final List<OnTunnelWorkerListener> listeners = new ArrayList<OnTunnelWorkerListener>();
	/**
	 * Volatile because the worker thread writes it while other threads read it through connType(),
	 * getTunnel and stopTunnel.
	 */
	private volatile ConnType connType = ConnType.INIT;
	private Device device;
	private boolean multiTunnel;
	/**
	 * Kept so stopTunnel can interrupt it; a second createTunnel replaces the reference.
	 */
	private Thread worker;

	public ConnType connType() { return connType; }
	public void setDevice(Device device) { this.device = device; }
	public void enableMultiTunnel(boolean enable) { multiTunnel = enable; }
	/** Several tunnels per service exist only through a relay. */
	public boolean isSupportMultiTunnel() { return multiTunnel && connType == ConnType.RELAY; }

	public synchronized void setTunnelWorkerListener(OnTunnelWorkerListener l) {
		// A listener already present is not added twice, so it hears each event once.
		if (!listeners.contains(l)) listeners.add(l);
	}

	public synchronized void removeTunnelWorkerListener(OnTunnelWorkerListener l) {
		listeners.remove(l);
	}

	/** The port of a service (1 http, 2 https, 4 the NVR view port) on the way found; 0 before one is found. */
	public int getTunnel(int serviceType) {
		String[] ports = device == null ? null : device.getDeviceInfo();
		// Remote ports sit two slots after the LAN ones.
		int base = connType == ConnType.REMOTE ? 2 : 0;
		// Only LOCAL and REMOTE have ports, so INIT, UNKNOW and RELAY all give 0, as does a device
		// with no info.
		if (ports == null || (connType != ConnType.LOCAL && connType != ConnType.REMOTE)) return 0;
		// The view port is fixed and does not come from the device info.
		if (serviceType == 4) return 5150;
		try {
			// Example: REMOTE with service 2 reads ports[2 + 1] = ports[3]; LOCAL with service 1
			// reads ports[0], "80" by default, giving 80. Any service other than 2 takes the http
			// slot.
			return Integer.parseInt(ports[base + (serviceType == 2 ? 1 : 0)]);
		} catch (NumberFormatException e) {
			// An empty slot, such as the default "" in ports[2], lands here and gives 0.
			return 0;
		}
	}

	public int getMultiTunnel(int serviceType, int index) {
		// The index is ignored; every index yields the single tunnel's port.
		return getTunnel(serviceType);
	}

	public void createTunnel() {
		// Captured now, so a later setDevice does not change the device being probed. It must be
		// non-null, and its info array must hold at least three entries.
		final Device d = device;
		worker = new Thread("TunnelWorker") {
			public void run() {
				String[] ports = d.getDeviceInfo();
				// The LAN address is tried first and wins whenever it answers with the right MAC,
				// even if the remote one would too.
				if (macMatches(d.getLocalIP(), ports[0], d)) {
					connType = ConnType.LOCAL;
					notifyState(d, TunnelConnState.TUNNEL_CONN_STATE_READY, TunnelConnType.TUNNEL_CONN_TYPE_LOCAL, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
				} else if (macMatches(d.getUpnpIP(), ports[2], d)) {
					connType = ConnType.REMOTE;
					notifyState(d, TunnelConnState.TUNNEL_CONN_STATE_READY, TunnelConnType.TUNNEL_CONN_TYPE_REMOTE, TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
				} else if (!isInterrupted()) {
					connType = ConnType.UNKNOW;
					notifyState(d, TunnelConnState.TUNNEL_CONN_STATE_ERROR, TunnelConnType.TUNNEL_CONN_TYPE_UNKNOW, TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
				}
			}
		};
		// Returns at once; the outcome arrives only through the listeners.
		worker.start();
	}

	/** Ends the tunnel; with notify the listeners hear CLOSED. */
	public void stopTunnel(boolean notify) {
		if (worker != null) worker.interrupt();
		// Read before the reset so the CLOSED event can name the way that was in use; INIT and
		// UNKNOW are both reported as UNKNOW.
		ConnType was = connType;
		connType = ConnType.INIT;
		if (notify && device != null) {
			TunnelConnType type = was == ConnType.LOCAL ? TunnelConnType.TUNNEL_CONN_TYPE_LOCAL
					: was == ConnType.REMOTE ? TunnelConnType.TUNNEL_CONN_TYPE_REMOTE : TunnelConnType.TUNNEL_CONN_TYPE_UNKNOW;
			notifyState(device, TunnelConnState.TUNNEL_CONN_STATE_CLOSED, type, TunnelErrorCode.TUNNEL_ERROR_CODE_FOR_CLEAN);
		}
	}

	private void notifyState(Device d, TunnelConnState state, TunnelConnType type, TunnelErrorCode code) {
		List<OnTunnelWorkerListener> copy;
		// Copying under the lock lets listeners add or remove themselves inside a callback without
		// a ConcurrentModificationException. It also means callbacks run without holding the lock.
		synchronized (this) {
			copy = new ArrayList<OnTunnelWorkerListener>(listeners);
		}
		for (OnTunnelWorkerListener l : copy) l.onTunnelState(d, state, type, code);
	}

	/** GET http://ip:port/common/info.cgi (as admin) and compare its macaddr with the device's MAC. */
	private static boolean macMatches(String ip, String port, Device d) {
		String mac = d.getMac();
		// A missing address, port or MAC fails at once with no network call; the default empty
		// remote port takes this path.
		if (ip == null || ip.isEmpty() || port == null || port.isEmpty() || mac == null) return false;
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://" + ip + ":" + port + "/common/info.cgi").openConnection();
			// Credentials are admin plus the device password, with a null password sent as empty.
			c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(
					("admin:" + (d.getDevicePassword() == null ? "" : d.getDevicePassword())).getBytes("UTF-8")));
			// Each probe waits about 3 s to connect and about 3 s for each read.
			c.setConnectTimeout(3000);
			c.setReadTimeout(3000);
			InputStream in = c.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			in.close();
			String s = out.toString("UTF-8");
			// Example: a body holding macaddr=AA:BB:CC:00:11:22 followed by a newline yields
			// AA:BB:CC:00:11:22, which matches a device MAC of aabbcc001122. Only the first
			// occurrence of the key, found case-insensitively, is used.
			int i = s.toLowerCase().indexOf("macaddr=");
			return i >= 0 && s.substring(i + 8).split("\\s")[0].replace(":", "").equalsIgnoreCase(mac.replace(":", ""));
		} catch (Exception e) {
			return false;
		}
	}
}
