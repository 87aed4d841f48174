/*
 * Opens a tunnel to one device by racing three paths: direct access over the device's local
 * address, direct access over its remote address, and a connection through RelayClient. start()
 * launches one thread per path; the local and remote threads probe every service named in the
 * tunnel flags, and the relay thread tries relay connection types in an order read from
 * SharedPreferences. The shared mode field, read and written under this object's lock, decides the
 * winner: a direct path claims LOCAL or REMOTE, and the relay thread claims RELAY only if mode is
 * still UNKNOW after both probe threads end. The tunnelIndex counter goes up on every stop or
 * reset, so threads started for an older run see a mismatch and report nothing. getPort and
 * getMultiPort then turn a service type into a port that depends on which mode won.
 */
package app.tunnel2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.connection.ConnectionState;
import app.connection.ConnectionType;
import app.device.Device;
import app.connection.DebugLog;
import app.connection.HttpClientHelper;
import app.connection.Logger2;
import app.connection.TunnelApi;

import relay.RelayClient;
import app.device.DeviceInfo;
import exceptions.DeviceNotReadyException;
import exceptions.MaxUsersException;
import exceptions.NetAccessException;
import exceptions.RelayConnectException;
import exceptions.RelayServerFullException;
import parser.ResponseParser;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

public class TunnelWorker {

	// where to keep current connect mode in SharedPreference
	final String lastConnectKey = "LastConnection";

	/**
	 * These four values are written under the per-index keys "TunnelWorker0" and "TunnelWorker1"
	 * and merged into lastConnectKey; in connectTunnel only legacyFirstKey and
	 * httpTunnelSuccessKey select the branch that tries the HTTP tunnel first.
	 */
	final String legacyFirstKey = "Legacy20472048First";
	final String httpTunnelFirstKey = "HttpTunnelFirst";
	final String legacySuccessKey = "Legacy20472048Success";
	final String httpTunnelSuccessKey = "HttpTunnelSuccess";

	/**
	 * Created only after a relay success, to watch the relay health of that run; stop and reset
	 * end it through setRunning(false).
	 */
	private ListenStateThread listenThread;
	/**
	 * Used only on the multi-port relay path, one per tunnel index; a thread that fails interrupts
	 * the other.
	 */
	private ConnectThread connectThread0;
	private ConnectThread connectThread1;
	/**
	 * The three racing path threads, rebuilt by each start(); interruptTunnelThreads and
	 * interruptAllThreads interrupt them when a path wins or the tunnel stops.
	 */
	private TunnelThread localThread;
	private TunnelThread remoteThread;
	private TunnelThread relayThread;
    /**
     * Static, so it is shared by every worker; it maps the device number from getMydlinkNo() to
     * the ConnectionType of the last relay success. connectByType writes it, and connectTunnel
     * reads it only for a log line.
     */
    private static HashMap connectModes = new HashMap();


	private Context context;

	private DeviceInfo device;

	/**
	 * Holds only a request set by setMultiPort; isMultiPort clears it when device flag bit 0x10 is
	 * not set.
	 */
	private boolean multiTunnel = false;

	/**
	 * ListenStateThread stops the tunnel once the retry count of any connection state it checks
	 * goes above this value.
	 */
	private int maxKeepAliveFails;

	private RelayClient relayClient;

	/**
	 * The only listener slot; addListener replaces it and removeListener sets it to null.
	 */
	private TunnelListener listener;

	/**
	 * Run counter. Each thread stores the value it was started with and compares it with this
	 * field; stopTunnelAndNotify and resetTunnel increment it, so every older thread sees a
	 * mismatch.
	 */
	private int tunnelIndex;

	/**
	 * Connection state reported to the listener through onTunnelState.
	 */
	public enum TunnelConnState {

		TUNNEL_CONN_STATE_ERROR,

		TUNNEL_CONN_STATE_NOT_READY,

		TUNNEL_CONN_STATE_READY,

		TUNNEL_CONN_STATE_CLOSED
	}

	/**
	 * Reason sent with each state change; the catch blocks in ConnectThread and RelayTunnelThread
	 * map each checked exception from connectTunnel to one of these values.
	 */
	public enum TunnelErrorCode {

		TUNNEL_ERROR_CODE_NO_ERROR,

		TUNNEL_ERROR_CODE_INTERNAL_ERROR,

		TUNNEL_ERROR_CODE_CONNECT_TIMEOUT,

		TUNNEL_ERROR_CODE_MAX_USERS,

		TUNNEL_ERROR_CODE_RELAY_SERVER_FULL,

		TUNNEL_ERROR_CODE_DEVICE_NOT_READY,

		TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT,

		TUNNEL_ERROR_CODE_MAC_MISSMATCH,

		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER,

		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT,

		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL,

		TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1,

		TUNNEL_ERROR_CODE_FOR_CLEAN, TUNNEL_ERROR_CODE_UNKNOWN
	}

	/**
	 * Tells the listener which path a READY, ERROR or CLOSED state belongs to.
	 */
	public enum TunnelConnType {

		TUNNEL_CONN_TYPE_INIT,

		TUNNEL_CONN_TYPE_UNKNOW,

		TUNNEL_CONN_TYPE_LOCAL,

		TUNNEL_CONN_TYPE_REMOTE,

		TUNNEL_CONN_TYPE_RELAY
	}

	/**
	 * INIT is idle, UNKNOW means the three paths are racing, and LOCAL, REMOTE or RELAY names the
	 * winner; getPort returns 0 until the mode is one of those three.
	 */
	public enum TunnelMode {

		INIT,

		UNKNOW,

		LOCAL,

		REMOTE,

		RELAY
	}

	/**
	 * Callbacks run on whichever thread changes state: the caller of start() or a tunnel thread.
	 * They run while this worker's lock is held, so a listener that blocks also holds up getMode
	 * and setMode on every other thread.
	 */
	public interface TunnelListener {

		public void onTunnelState(DeviceInfo device, TunnelConnState state,
                TunnelConnType type, TunnelErrorCode errCode);

		public void onTunnelStart(DeviceInfo device);
	}

	/**
	 * Read and written only through the synchronized getMode and setMode, except the direct read
	 * in connectByType.
	 */
	private TunnelMode mode;

	/**
	 * One RelayClient per worker. setContext and setDevice must be called before start(), which
	 * reads device without a null check.
	 */
	public TunnelWorker() {
		Logger2.log("TunnelWorker", "TunnelWorker version: 1.6.0");
		relayClient = new RelayClient();
		listener = null;
		tunnelIndex = 0;
		mode = TunnelMode.INIT;
	}

	/**
	 * Tries relay connection types for one tunnel index, in an order chosen by the stored
	 * last-connect mode, and stops at the first success. It then asks relayClient.setupXStunt for
	 * the local tunnel port and returns it. A failure of every type does not throw here; the port
	 * setup decides. The declared checked exceptions are mapped to error codes by the callers.
	 */
	private int connectTunnel(DeviceInfo devInfo, int index)
			throws RelayConnectException, MaxUsersException,
			DeviceNotReadyException, NetAccessException,
			RelayServerFullException {
		// Layout used by connectByType: [0] MAC, [1] firmware, [2] model, [3] session token, [4]
		// device id, optional [5] and [6] legacy ports, and [7] a connection string when there are
		// exactly 8 entries.
		String[] params = TunnelApi.getTunnelParams(devInfo);
		ConnectionType lastConnectionMode = null;
        // The looked-up type only feeds the log line below and has no effect on the order of
        // attempts.
        if (devInfo != null && connectModes != null) {
            lastConnectionMode = (ConnectionType) connectModes.get(devInfo
                    .getMydlinkNo());
        }
		Logger2.log("TunnelWorker", "The last connect mode is -------------"
				+ lastConnectionMode + "-----------------");

		// getLastConnectMode returns "" when there is no context or no stored value, and "" leads
		// to the legacy-first branch.
		String lastConnect = getLastConnectMode();
		Log.i("tagsecurity", "lastConnect=" + lastConnect);
		// Example: a stored "HttpTunnelSuccess" or "Legacy20472048First" goes to the else branch,
		// which tries the HTTP tunnel first. A stored "", "Legacy20472048Success" or
		// "HttpTunnelFirst" tries 2047/2048 first.
		if (!lastConnect.equals(httpTunnelSuccessKey)
				&& !lastConnect.equals(legacyFirstKey)) {
			// Legacy 2047/2048 first
			int ret = 0;
			// Stored before the attempt, so a failed attempt leaves "Legacy20472048First" under
			// this index; updateLastConnectMode later merges both indexes.
			saveConnectMode(index, legacyFirstKey);
			Log.i("tagsecurity", "Legacy20472048First");
			ret = connectByType(ConnectionType.Legacy20472048, params, devInfo,
					index);// legacy connection
			if (ret == 0) {
				saveConnectMode(index, legacySuccessKey);
				Log.i("tagsecurity", "Legacy20472048Success");
				DebugLog.log("---------------------"
						+ "Use 2047/2048 connect successfully"
						+ "-------------------------");
			}

			// The HTTP tunnel is tried only when device flag bit 0x10 is set; otherwise a legacy
			// failure goes straight to 443/80.
			if (ret != 0 && (devInfo.getFlags() & 0x10) != 0) {
				ret = connectByType(ConnectionType.HttpTunnel, params, devInfo,
						index);// http tunnel connection
				if (ret == 0) {
					DebugLog.log("---------------------"
							+ "Use http tunnel connect successfully"
							+ "-------------------------");
				}
			}

			// The 443/80 result is neither stored nor returned; whether or not it succeeds,
			// control goes on to setupXStunt.
			if (ret != 0)// legacy connection
			{
				if (connectByType(ConnectionType.Legacy44380, params, devInfo,
						index) == 0) {
					DebugLog.log("---------------------"
							+ "Use 443/80 connect successfully"
							+ "-------------------------");
				}
			}

		} else {

			// HTTP tunnel
			int ret = -1;
			// Without flag bit 0x10, ret stays -1 and nothing is saved for this index in this
			// branch, so the legacy 2047/2048 attempt runs next.
			if ((devInfo.getFlags() & 0x10) != 0) {
				saveConnectMode(index, httpTunnelFirstKey);
				Log.i("tagsecurity", "HttpTunnelFirst");
				ret = connectByType(ConnectionType.HttpTunnel, params, devInfo,
						index);// http tunnel connection
				if (ret == 0) {
					saveConnectMode(index, httpTunnelSuccessKey);
					Log.i("tagsecurity", "HttpTunnelSuccess");
					DebugLog.log("---------------------"
							+ "Use http tunnel connect successfully"
							+ "-------------------------");
				}
			}

			// Legacy 2047/2048
			if (ret != 0) {
				ret = connectByType(ConnectionType.Legacy20472048, params,
						devInfo, index);// legacy connection
				if (ret == 0) {
					DebugLog.log("---------------------"
							+ "Use 2047/2048 connect successfully"
							+ "-------------------------");
				}
			}

			// 443/80 port
			if (ret != 0)// legacy connection
			{
				if (connectByType(ConnectionType.Legacy44380, params, devInfo,
						index) == 0) {
					DebugLog.log("---------------------"
							+ "Use 443/80 connect successfully"
							+ "-------------------------");
				}
			}
		}

		// Waits on the params array's monitor for at most 1000 ms before the port setup. An
		// interrupt is printed and ignored, and the setup still runs.
		synchronized (params) {
			try {
				params.wait(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// The fifth param is the device id, which names the relay session for setupXStunt.
		String info = relayClient.setupXStunt(params[4],
				devInfo.getPortStrings());
		DebugLog.log("== Setup XStunt Result == " + info);

		// the second field is the local tunnel port
		String[] split = info.split(",");
		if (Integer.valueOf(split[1]) < 0)
			throw new NetAccessException("127.0.0.1:" + split[1]);
		// The owner is the Device that connectByType attached to this index's connection state; it
		// receives the port as text before the port is returned.
		devInfo.getConnectionState(index).getOwner().setPortText(split[1]);
		return Integer.parseInt(split[1]);
	}

	/**
	 * Maps a service type bit to the port used when the LAN path won. For getPortStrings,
	 * getInfoPorts and getLoginPorts, entries [0] and [1] are the local HTTP and HTTPS ports, and
	 * [2] and [3] are used by getRemotePort. For the DEFAULT types, device flag bit 2 selects
	 * entry [1]. Example: type 512 with flags 0x2 returns portStrings[1] parsed as an int. An
	 * unlisted type returns 0.
	 */
	private int getLocalPort(int serviceType) {
		switch (serviceType) {
		case 1: // TUNNEL_SERVC_TYPE_HTTP
			return Integer.parseInt(device.getPortStrings()[0]);

		case 2: // TUNNEL_SERVC_TYPE_HTTPS
			return Integer.parseInt(device.getPortStrings()[1]);

		case 4: // TUNNEL_SERVC_TYPE_UPVIEW
			// The UPVIEW and UPPLAY types use fixed ports on the LAN side; LocalTunnelThread
			// probes the same two numbers.
			return 5150;

		case 8: // TUNNEL_SERVC_TYPE_UPPLAY
			return 5160;

		case 512: // TUNNEL_SERVC_TYPE_DEFAULT_1
		case 1024: // TUNNEL_SERVC_TYPE_DEFAULT_2
			if ((device.getFlags() & 2) > 0) {
				return Integer.parseInt(device.getPortStrings()[1]);
			}
			return Integer.parseInt(device.getPortStrings()[0]);

		case 4096: // TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT
			if ((device.getFlags() & 2) > 0) {
				return device.getInfoPorts()[1];
			}
			return device.getInfoPorts()[0];

		case 64: // TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP
			return device.getInfoPorts()[0];

		case 2048: // TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT
			if ((device.getFlags() & 2) > 0) {
				return device.getLoginPorts()[1];
			}
			return device.getLoginPorts()[0];

		case 128: // TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS
			return device.getInfoPorts()[1];

		case 16: // TUNNEL_SERVC_TYPE_SHAREPORT_HTTP
			return device.getLoginPorts()[0];

		case 32: // TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS
			return device.getLoginPorts()[1];
		case 256: // alternate http port
			return device.getAltPorts()[0];
		}
		return 0;
	}

	/**
	 * Finds "macaddr", or "Macaddr" if the first is absent, and takes the 17 characters that start
	 * 8 characters after the key: the 7-character key, then one separator. Colons are then
	 * removed. Example: "macaddr=00:11:22:33:44:55" gives "001122334455".
	 */
	private String parseMacAddress(String result) {
		int index = result.indexOf("macaddr");
		if (index == -1)
			index = result.indexOf("Macaddr");

		result = result.substring(index + 8, index + 25);
		return result.replaceAll(":", "");
	}

	/**
	 * Reads lastConnectKey from the "TunnelWorker" preferences. Any exception is printed and gives
	 * "".
	 */
	private String getLastConnectMode() {
		String connectMode = "";
		try {
            if (getContext() != null) {
                connectMode = getContext().getSharedPreferences("TunnelWorker",
                        Context.MODE_PRIVATE).getString(lastConnectKey, "");
            }
		} catch (Exception e) {
			e.printStackTrace();
		}
		return connectMode;
	}

	/**
	 * Same mapping as getLocalPort but for the remote path: entries [2] and [3] of the port
	 * arrays, getAltPorts()[1], and the device's primary and secondary relay ports for UPVIEW and
	 * UPPLAY. Unlisted types return 0.
	 */
	private int getRemotePort(int serviceType) {
		switch (serviceType) {
		case 1: // TUNNEL_SERVC_TYPE_HTTP
			return Integer.parseInt(device.getPortStrings()[2]);
		case 2: // TUNNEL_SERVC_TYPE_HTTPS
			return Integer.parseInt(device.getPortStrings()[3]);
		case 4: // TUNNEL_SERVC_TYPE_UPVIEW
			return device.getPrimaryRelayPort();
		case 8: // TUNNEL_SERVC_TYPE_UPPLAY
			return device.getSecondaryRelayPort();
		case 512: // TUNNEL_SERVC_TYPE_DEFAULT_1
		case 1024: // TUNNEL_SERVC_TYPE_DEFAULT_2
			if ((device.getFlags() & 2) > 0) {
				return Integer.parseInt(device.getPortStrings()[3]);
			}
			return Integer.parseInt(device.getPortStrings()[2]);
		case 4096: // TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT
			if ((device.getFlags() & 2) > 0) {
				return device.getInfoPorts()[3];
			}
			return device.getInfoPorts()[2];
		case 64: // TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP
			return device.getInfoPorts()[2];
		case 2048: // TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT
			if ((device.getFlags() & 2) > 0) {
				return device.getLoginPorts()[3];
			}
			return device.getLoginPorts()[2];
		case 128: // TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS
			return device.getInfoPorts()[3];
		case 16: // TUNNEL_SERVC_TYPE_SHAREPORT_HTTP
			return device.getLoginPorts()[2];
		case 32: // TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS
			return device.getLoginPorts()[3];
		case 256: // alternate http port
			return device.getAltPorts()[1];
		}
		return 0;
	}

	/**
	 * Used only in log lines. Type 256 and any unlisted value give "".
	 */
	private String getServiceTypeName(int serviceType) {
		switch (serviceType) {
		case 1:
			return "TUNNEL_SERVC_TYPE_HTTP";
		case 2:
			return "TUNNEL_SERVC_TYPE_HTTPS";
		case 4:
			return "TUNNEL_SERVC_TYPE_UPVIEW";
		case 8:
			return "TUNNEL_SERVC_TYPE_UPPLAY";
		case 512:
			return "TUNNEL_SERVC_TYPE_DEFAULT_1";
		case 1024:
			return "TUNNEL_SERVC_TYPE_DEFAULT_2";
		case 4096:
			return "TUNNEL_SERVC_TYPE_LIVEVIEW_DEFAULT";
		case 64:
			return "TUNNEL_SERVC_TYPE_LIVEVIEW_HTTP";
		case 2048:
			return "TUNNEL_SERVC_TYPE_SHAREPORT_DEFAULT";
		case 128:
			return "TUNNEL_SERVC_TYPE_LIVEVIEW_HTTPS";
		case 16:
			return "TUNNEL_SERVC_TYPE_SHAREPORT_HTTP";
		case 32:
			return "TUNNEL_SERVC_TYPE_SHAREPORT_HTTPS";
		}
		return "";
	}

	/**
	 * Puts the connection state's device id into bid and its session token into did, then passes
	 * that query to TunnelApi.sendRequest. releaseKey appends the result as the query string of
	 * its release URL.
	 */
	public static String buildReleaseParams(DeviceInfo deviceInfo, int index) {
		ConnectionState connState = deviceInfo.getConnectionState(index);
		String query = String.format("bid=%s&did=%s",
				connState.getDeviceId(), connState.getSessionToken());
		return TunnelApi.sendRequest(deviceInfo, query);
	}

	/**
	 * Synchronized with addListener and removeListener, so a listener is never swapped in the
	 * middle of a callback.
	 */
	private synchronized void notifyTunnelStart(DeviceInfo deviceInfo) {
		if (listener != null) {
			listener.onTunnelStart(deviceInfo);
		}
	}

	private synchronized void notifyTunnelState(DeviceInfo device,
                                                TunnelConnState connState, TunnelConnType connType,
                                                TunnelErrorCode errCode) {
		if (listener != null) {
			listener.onTunnelState(device, connState, connType, errCode);
		}
	}

	/**
	 * Installs a new ConnectionState for this index on the device, then tries one connection type.
	 * It returns 0 on success. It returns nonzero when the attempt fails, when the arguments are
	 * unusable, or when mode is no longer UNKNOW because another path has won or the tunnel has
	 * stopped. A success is recorded in connectModes.
	 */
	private int connectByType(ConnectionType type, String[] params,
			DeviceInfo devInfo, int index) {
		int result = 0;
		Device tunnelDevice;
		ConnectionState tunnelCS = new ConnectionState();

		// These early returns come before the new state is installed, so the device keeps its
		// previous state for this index.
		if (params == null)
			return -1;
		if (devInfo == null)
			return -1;
		if (params.length < 5)
			return -1;

		long startTime = System.currentTimeMillis();
		String macAddress = params[0];
		String firmwareVersion = params[1];
		String model = params[2];
		String sessionToken = params[3];
		String deviceId = params[4];
		String connString = null;
		// The connection string is read only when exactly 8 params are present; otherwise it stays
		// null.
		if (params.length == 8) {
			connString = params[7];
		}

		tunnelCS.setMacAddress(params[0]);
		tunnelCS.setFirmwareVersion(params[1]);
		tunnelCS.setModel(params[2]);
		tunnelCS.setSessionToken(sessionToken);
		tunnelCS.setDeviceId(deviceId);
		tunnelCS.setOwner(null);
		tunnelCS.setListener(devInfo);
		// With device flag bit 0x200, the session key goes through setLastError and the connection
		// string through setLastMessage on the new state.
		if ((devInfo.getFlags() & 0x200) != 0) {
			tunnelCS.setLastError(devInfo.getSessionKey());
			tunnelCS.setLastMessage(connString);
		}
		// The state is installed before the mode check below, so even a skipped attempt replaces
		// the device's state at this index.
		devInfo.setConnectionState(tunnelCS, index);

		if (getMode() != TunnelMode.UNKNOW) {
			result = -1;
			return result;
		}

		switch (type) {
		case Legacy20472048:
			tunnelCS.setConnected(false);
			// More than 5 params means [5] and [6] hold the two legacy ports; otherwise the pair
			// 2047/2048 is used.
			if (params.length > 5) {
				int port1 = Integer.parseInt(params[5]);
				int port2 = Integer.parseInt(params[6]);
				tunnelDevice = new Device(port1, port2);
			} else {
				tunnelDevice = new Device(2047, 2048);
			}
			tunnelCS.setOwner(tunnelDevice);
			Logger2.log("TunnelWorker", "try legacy relay (2047/2048)");
			// Disconnects the device id before the attempt and again after any failure, so each
			// type starts without a relay session for that id and a failure leaves none open.
			relayClient.disconnect(deviceId);
			// Legacy types are two-step: connectLegacy first, then connectRelay on the same state
			// only if it returned 0.
			result = relayClient.connectLegacy(macAddress, firmwareVersion,
					model, tunnelDevice);
			if (result == 0) {
				result = relayClient.connectRelay(tunnelCS, devInfo.getFlags(),
                        devInfo);
				if (result != 0)
					relayClient.disconnect(deviceId);
			} else {
				relayClient.disconnect(deviceId);
			}
			Logger2.log("TunnelWorker", "try legacy relay (2047/2048) ret = "
					+ result);
			long consumeTime = System.currentTimeMillis() - startTime;
			Logger2.log("TunnelWorker", "[timer]2047/2048 consume time is : "
					+ consumeTime);
			break;

		case Legacy44380:
			Logger2.log("TunnelWorker", "try legacy relay (443/80)");
			tunnelCS.setConnected(false);
			tunnelDevice = new Device(443, 80);
			tunnelCS.setOwner(tunnelDevice);
			relayClient.disconnect(deviceId);
			result = relayClient.connectLegacy(macAddress, firmwareVersion,
					model, tunnelDevice);
			if (result == 0) {
				result = relayClient.connectRelay(tunnelCS, devInfo.getFlags(),
                        devInfo);
				if (result != 0)
					relayClient.disconnect(deviceId);
			} else {
				relayClient.disconnect(deviceId);
			}
			Logger2.log("TunnelWorker", "try legacy relay (443/80) ret = "
					+ result);
			consumeTime = System.currentTimeMillis() - startTime;
			Logger2.log("TunnelWorker", "[timer]443/80 consume time is : "
					+ consumeTime);
			break;

		// The HTTP tunnel skips connectLegacy, uses Device(80, 80) as the owner, and marks the
		// state connected before connectRelay runs.
		case HttpTunnel:
			Logger2.log("TunnelWorker", "try http tunnel");
			tunnelCS.setOwner(new Device(80, 80));
			tunnelCS.setConnected(true);
			relayClient.disconnect(deviceId);
			result = relayClient.connectRelay(tunnelCS, devInfo.getFlags(),
                    devInfo);
			if (result != 0)
				relayClient.disconnect(deviceId);
			Logger2.log("TunnelWorker", "http tunnel ret = " + result);
			consumeTime = System.currentTimeMillis() - startTime;
			Logger2.log("TunnelWorker", "[timer]httptunnel consume time is : "
					+ consumeTime);
			break;
		}

		// Mode was UNKNOW at the check above, so a success is left unrecorded only if a direct
		// path won during the attempt.
		if (result == 0) {
			int mydlinkno = devInfo.getMydlinkNo();
            if (connectModes != null) {
                if (mode != TunnelMode.LOCAL && mode != TunnelMode.REMOTE) {
                    connectModes.put(mydlinkno, type);
                }
            }
		}

		return result;
	}

	private String releaseKey(DeviceInfo devInfo, int index) {
		Logger2.log("TunnelWorker", "release key");
		if (devInfo.getConnectionState(index) == null)
			return null;

		String query = buildReleaseParams(devInfo, index);
		StringBuffer url = new StringBuffer();
		url.append("http://").append(devInfo.getServerHost())
				.append("/tssmc.php");
		url.append("?").append(query);

		HttpClientHelper client = new HttpClientHelper();
		HttpURLConnection connection = client.open(url.toString(), 5000, 5000);
		try {
			// The body is read before the status is checked, so a non-200 reply is still read
			// fully and then dropped.
			String response = client.getString(true);
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
				return response;
			else
				return null;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Each mode change also interrupts threads according to the new mode, as
	 * interruptTunnelThreads decides. Any exception, for example from a thread field still null
	 * before the first start(), is swallowed.
	 */
	private synchronized void setMode(TunnelMode newMode) {
		mode = newMode;
		try {
			interruptTunnelThreads();
		} catch (Exception e) {

		}
	}

	/**
	 * Merges the two per-index modes into lastConnectKey. If either one is empty, "" is stored. If
	 * both are equal, that value is stored. If they differ and one is "Legacy20472048Success",
	 * "HttpTunnelFirst" is stored; if they differ and one is "HttpTunnelSuccess",
	 * "Legacy20472048First" is stored; any other pair stores "". Example: index 0
	 * "Legacy20472048Success" and index 1 "Legacy20472048First" store "HttpTunnelFirst".
	 */
	private void updateLastConnectMode() {
		String connectMode = "";
		try {
            if (getContext() != null) {
                SharedPreferences sp = getContext().getSharedPreferences(
                        "TunnelWorker", Context.MODE_PRIVATE);
                String key0 = "TunnelWorker" + String.valueOf(0);
                String key1 = "TunnelWorker" + String.valueOf(1);
                String connectMode0 = sp.getString(key0, "");
                String connectMode1 = sp.getString(key1, "");
                Log.i("tagsecurity", "connectMode0=" + connectMode0
                        + " connectMode1=" + connectMode1);
                if (!connectMode0.equals("") && !connectMode1.equals("")) {
                    if (connectMode0.equals(connectMode1))
                        connectMode = connectMode0;
                    else {
                        if (connectMode0.equals(legacySuccessKey)
                                || connectMode1.equals(legacySuccessKey)) {
                            connectMode = httpTunnelFirstKey;
                        } else if (connectMode0.equals(httpTunnelSuccessKey)
                                || connectMode1.equals(httpTunnelSuccessKey)) {
                            connectMode = legacyFirstKey;
                        }
                    }
                }

                Log.i("tagsecurity", "set LastConnection=" + connectMode);
                // commit() writes synchronously, so the next connectTunnel in this process reads
                // the merged value.
                sp.edit().putString(lastConnectKey, connectMode).commit();
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Key is "TunnelWorker" plus the index, for example "TunnelWorker1" for the second tunnel.
	 * With no context nothing is saved.
	 */
	private void saveConnectMode(int index, String connectMode) {
		try {
            if (getContext() != null) {
                getContext()
                        .getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE)
                        .edit()
                        .putString("TunnelWorker" + String.valueOf(index),
                                connectMode).commit();
            }

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Tears down relay state without changing mode or notifying the listener. It increments
	 * tunnelIndex so every running thread is stale, interrupts all threads, starts the async key
	 * release, disconnects index 1 (multi-port only) and then index 0, and stops the listen
	 * thread. RelayTunnelThread reports the error itself afterwards.
	 */
	private void resetTunnel() {
		tunnelIndex++;
		interruptAllThreads();
		if (device != null) {
			Logger2.log("TunnelWorker", "stopTunnel: mydlinkno: "
					+ device.getMydlinkNo());

			// Key release runs on its own thread, so it overlaps with the disconnects below rather
			// than finishing before them.
			releaseKeysAsync(device);

			DebugLog.log("Success stop and terminate all the tunnel and set the tas state to idle");

			ConnectionState connectionState0 = device.getConnectionState(0);
			ConnectionState connectionState1 = device.getConnectionState(1);

			if (isMultiPort()) {
				if (connectionState1 != null) {
					relayClient.disconnect(connectionState1.getDeviceId());
					relayClient.reset();
					connectionState1.resetRetryCount();
				}
			}
			if (connectionState0 != null) {
				relayClient.disconnect(connectionState0.getDeviceId());
				relayClient.reset();
				connectionState0.resetRetryCount();
			}
			if (listenThread != null) {
				boolean running = listenThread.isRunning();
				DebugLog.log("The tunnel listen state thread running state is "
						+ running);
				if (running) {
					listenThread.setRunning(false);
				}
			}
		}
	}

	/**
	 * Uses the mode just set. LOCAL interrupts the remote and relay threads; REMOTE interrupts
	 * only the relay thread and leaves the local probe running. On multi-port, both also interrupt
	 * the connect threads. INIT, UNKNOW and RELAY interrupt nothing.
	 */
	private void interruptTunnelThreads() {
		switch (getMode()) {
		case LOCAL:
			remoteThread.interrupt();
			relayThread.interrupt();
			if (isMultiPort()) {

				if (connectThread0 != null) {
					connectThread0.interrupt();
				}
				if (connectThread1 != null) {
					connectThread1.interrupt();
				}
			}
			break;
		case REMOTE:
			relayThread.interrupt();
			if (isMultiPort()) {

				if (connectThread0 != null) {
					connectThread0.interrupt();
				}
				if (connectThread1 != null) {
					connectThread1.interrupt();
				}
			}
			break;
		}
	}

	/**
	 * Blanks both per-index keys before a multi-tunnel attempt, so values from an earlier attempt
	 * are not merged by updateLastConnectMode. A null context ends in a caught and printed
	 * exception.
	 */
	private void clearConnectModes() {
		try {
			SharedPreferences sp = getContext().getSharedPreferences(
					"TunnelWorker", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			String connectMode0 = "TunnelWorker" + String.valueOf(0);
			String connectMode1 = "TunnelWorker" + String.valueOf(1);
			editor.putString(connectMode0, "").commit();
			editor.putString(connectMode1, "").commit();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Releases session keys on a background thread: one tunnel index, or two when isMultiPort() is
	 * true at run time. Each index gets up to 5 attempts and stops early when the parsed reply
	 * starts with "SUCCESS". The method lock covers only thread creation, not the release.
	 */
	private synchronized void releaseKeysAsync(final DeviceInfo deviceInfo) {
		Thread thread = new Thread() {

			@Override
			public void run() {
				try {
					int maxIndex = 0;
					boolean isMultiTunnel = isMultiPort();
					if (isMultiTunnel) {
						Logger2.log("TunnelWorker",
								"begin to release key(multi tunnel)");
						maxIndex = 2;
					} else {
						Logger2.log("TunnelWorker",
								"begin to release key(single tunnel)");
						maxIndex = 1;
					}
					for (int i = 0; i < maxIndex; i++) {
						for (int j = 0; j < 5; j++) {
							String httpResponse = releaseKey(deviceInfo, i);
							ResponseParser parser = new ResponseParser();
							// releaseKey can return null, and that null goes straight to the
							// parser; any exception from it ends the whole loop through the outer
							// catch.
							String response = parser.parse(httpResponse);
							if (response != null
									&& response.startsWith("SUCCESS")) {
								Logger2.log("TunnelWorker", "tunnel:" + i
										+ " release key successfully");
								break;
							} else {
								Logger2.log("TunnelWorker", "tunnel:" + i
										+ " cuntinue release key()");
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		};
		thread.start();
	}

	public synchronized TunnelMode getMode() {
		return mode;
	}

	/**
	 * Starts a new run: INIT, device registration, onTunnelStart, then UNKNOW with
	 * NOT_READY/UNKNOW, then the three path threads. setCancelled(false) makes a failed local or
	 * remote probe stay silent, which leaves error reporting to the relay thread.
	 */
	public void start() {
		setMode(TunnelMode.INIT);
		int index = tunnelIndex;
		Logger2.log("TunnelWorker", "TunnelWorker version: 1.6.0");
		Logger2.log("TunnelWorker", "createTunnel: " + device.getMydlinkNo()
				+ " tunnelIndex: " + index);
		TunnelApi.registerDevice(device);
		notifyTunnelStart(device);
		// A stop() during registration has incremented tunnelIndex, so the run ends here before
		// mode becomes UNKNOW.
		if (index != tunnelIndex) {
			Logger2.log("TunnelWorker", "user canneled. tunnelIndex: " + index
					+ " newIndex: " + tunnelIndex);
			return;
		}
		setMode(TunnelMode.UNKNOW);
		notifyTunnelState(device, TunnelConnState.TUNNEL_CONN_STATE_NOT_READY,
				TunnelConnType.TUNNEL_CONN_TYPE_UNKNOW,
				TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);

		localThread = new LocalTunnelThread(device, index);
		((LocalTunnelThread) localThread).setCancelled(false);

		remoteThread = new RemoteTunnelThread(device, index);
		((RemoteTunnelThread) remoteThread).setCancelled(false);

		relayThread = new RelayTunnelThread(device, index);

		localThread.start();
		// With tunnel flags equal to 4 the remote thread is built but never started; join() on an
		// unstarted thread returns at once, so waitForPeers does not block on it.
		if (device.getTunnelFlags() != 4) {
			remoteThread.start();
		}
		relayThread.start();
	}

	/**
	 * Only a request; isMultiPort also needs device flag bit 0x10 and clears this value when the
	 * bit is absent.
	 */
	public void setMultiPort(boolean multiTunnel) {
		this.multiTunnel = multiTunnel;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * Reads the page at url with the same connect and read timeout, and returns the MAC from
	 * parseMacAddress with colons removed. Any failure, including a reply without the key, is
	 * printed and returns null. A plain-HTTP info.cgi URL gets basic auth set before the request
	 * is opened.
	 */
	protected String fetchMacAddress(String url, int timeout) {
		String result = null;
		HttpClientHelper client = new HttpClientHelper();

		if (url.contains("/common/info.cgi") && url.contains("http://")) {
			client.setBasicAuth("", "");
		}
		HttpURLConnection connection = client.open(url, timeout, timeout);
		try {
			result = client.getString(true);
			result = parseMacAddress(result);
			Log.d("TunnelWorker", "MAC = " + result);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return result;
	}

	/**
	 * Like getPort but uses the connection state of the given tunnel index. Example in RELAY mode
	 * with type 1: the local port is portStrings[0] parsed, mapPort registers it for that index's
	 * device id, and queryPort returns the relay-side port. INIT and UNKNOW return 0.
	 */
	public int getMultiPort(int serviceType, int index) {
		DebugLog.log("getTunnel (MultiTunnel)" + getServiceTypeName(serviceType));
		int port = 0;
		TunnelMode tunnelMode = getMode();
		switch (tunnelMode) {
		case INIT:
		case UNKNOW:
			return 0;

		case LOCAL:
			port = getLocalPort(serviceType);
			break;

		case REMOTE:
			port = getRemotePort(serviceType);
			break;

		case RELAY:
			int localPort = getLocalPort(serviceType);
			ConnectionState connectionState = device.getConnectionState(index);
			relayClient.mapPort(connectionState.getDeviceId(), localPort,
					serviceType);
			port = relayClient.queryPort(connectionState.getDeviceId(),
					localPort);
			break;
		}

		DebugLog.log("(MultiTunnel:" + index + ")" + tunnelMode.name() + " "
				+ getServiceTypeName(serviceType) + " " + port);
		return port;
	}

	/**
	 * Single-tunnel version of getMultiPort; in RELAY mode it always uses connection state 0.
	 */
	public int getPort(int serviceType) {
		DebugLog.log("getTunnel " + getServiceTypeName(serviceType));
		int port = 0;

		TunnelMode tunnelMode = getMode();

		switch (tunnelMode) {
		case INIT:
		case UNKNOW:
			return 0;

		case LOCAL:
			port = getLocalPort(serviceType);
			break;

		case REMOTE:
			port = getRemotePort(serviceType);
			break;

		case RELAY:
			int localPort = getLocalPort(serviceType);
			ConnectionState connectionState = device.getConnectionState(0);
			relayClient.mapPort(connectionState.getDeviceId(), localPort,
					serviceType);
			port = relayClient.queryPort(connectionState.getDeviceId(),
					localPort);
			break;
		}

		DebugLog.log(tunnelMode.name() + " " + getServiceTypeName(serviceType)
				+ " " + port);
		return port;
	}

	/**
	 * A side effect: when the flag bit is missing, multiTunnel is reset to false, so a later call
	 * returns false until setMultiPort(true) is called again. device must be set.
	 */
	public boolean isMultiPort() {

		if (!multiTunnel || ((device.getFlags() & 0x10) <= 0)) {
			multiTunnel = false;
			return false;
		}

		return true;
	}

	public synchronized void removeListener(TunnelListener l) {
		listener = null;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void setDevice(DeviceInfo device) {
		this.device = device;
	}

	/**
	 * Replaces any earlier listener; only one receives callbacks.
	 */
	public synchronized void addListener(TunnelListener listener) {
		this.listener = listener;
	}

	/**
	 * Stops the tunnel and notifies the listener.
	 */
	public void stop() {
		stopTunnelAndNotify(true);
	}

	/**
	 * Stops the tunnel; the listener is told only when notify is true.
	 */
	public void stopTunnelAndNotify(boolean notify) {
		// Incremented first, so every thread of the current run sees a stale index before mode
		// changes.
		tunnelIndex++;
		if (device != null) {
			Logger2.log("TunnelWorker",
					"stopTunnel: mydlinkno: " + device.getMydlinkNo());

			// A direct path only needs mode INIT and a CLOSED notice with the matching type; there
			// is no key release or relay disconnect. setMode(INIT) interrupts nothing.
			if (getMode() == TunnelMode.LOCAL || getMode() == TunnelMode.REMOTE) {
				if (getMode() == TunnelMode.LOCAL) {
					setMode(TunnelMode.INIT);
					if (notify) {
						notifyTunnelState(device,
								TunnelConnState.TUNNEL_CONN_STATE_CLOSED,
								TunnelConnType.TUNNEL_CONN_TYPE_LOCAL,
								TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
					}
				} else if (getMode() == TunnelMode.REMOTE) {
					setMode(TunnelMode.INIT);
					if (notify) {
						notifyTunnelState(device,
								TunnelConnState.TUNNEL_CONN_STATE_CLOSED,
								TunnelConnType.TUNNEL_CONN_TYPE_REMOTE,
								TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
					}
				}
				return;
			}

			// Reached in RELAY, UNKNOW or INIT mode; relay sessions and keys are released whether
			// or not a relay was up.
			setMode(TunnelMode.INIT);

			releaseKeysAsync(device);

			DebugLog.log("Success stop and terminate all the tunnel and set the tas state to idle");

			ConnectionState connectionState0 = device.getConnectionState(0);
			ConnectionState connectionState1 = device.getConnectionState(1);

			if (isMultiPort()) {
				if (connectionState1 != null) {
					relayClient.disconnect(connectionState1.getDeviceId());
					relayClient.reset();
					connectionState1.resetRetryCount();
				}
			}
			if (connectionState0 != null) {
				relayClient.disconnect(connectionState0.getDeviceId());
				relayClient.reset();
				connectionState0.resetRetryCount();
			}
			// Starts true, so a stop with no listen thread, such as during UNKNOW, still reports
			// CLOSED/RELAY. A listen thread that has already ended suppresses the notice.
			boolean running = true;
			if (listenThread != null) {
				running = listenThread.isRunning();
				DebugLog.log("The tunnel listen state thread running state is "
						+ running);
				if (running) {
					listenThread.setRunning(false);
				}
			}
			if (notify && running) {
				notifyTunnelState(device,
						TunnelConnState.TUNNEL_CONN_STATE_CLOSED,
						TunnelConnType.TUNNEL_CONN_TYPE_RELAY,
						TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
			}
		}
	}

	/**
	 * Exceptions are swallowed, so a partly built set of threads does not stop the remaining
	 * interrupts.
	 */
	public void interruptAllThreads() {
		try {
			if (localThread != null) {
				localThread.interrupt();
			}
			if (remoteThread != null) {
				remoteThread.interrupt();
			}
			if (isMultiPort()) {
				if (connectThread0 != null) {
					connectThread0.interrupt();
				}
				if (connectThread1 != null) {
					connectThread1.interrupt();
				}
			}

			if (relayThread != null) {
				relayThread.interrupt();
			}
		} catch (Exception e) {

		}
	}

	protected boolean probeHttpUrl(String url, int timeout) {
		HttpClientHelper client = new HttpClientHelper();
		HttpURLConnection connection = client.open(url, timeout, timeout);
		try {
			client.getString(true);
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			connection.disconnect();
		}
		return false;
	}

	/**
	 * Returns true when the reply body can be read, whatever the status code; it returns false
	 * only when the read throws. The timeouts are 3000 ms.
	 */
	public boolean sendShareportRequest(String url) {
		Logger2.log("TunnelWorker", "shareport: " + url);
		boolean result = true;
		HttpClientHelper client = new HttpClientHelper();
		HttpURLConnection connection = client.open(url, 3000, 3000);
		try {
			String response = client.getString(true);
			Logger2.log("TunnelWorker", response);
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			connection.disconnect();
		}
		return result;
	}

	/**
	 * Opens a raw socket and writes a minimal HTTP/1.1 GET for /common/info.cgi in GBK, then reads
	 * lines until one contains either marker string. The timeout applies both to the connect and
	 * to each read, so a keep-alive reply without a marker ends through a read timeout and returns
	 * false.
	 */
	protected boolean probeRelayPort(String address, int port, int timeout) {
		Socket socket = new Socket();
		BufferedReader bufferedReader = null;
		BufferedWriter bufferedWriter = null;
		boolean result = false;
		try {
			socket.setSoTimeout(timeout);
			socket.connect(new InetSocketAddress(address, port), timeout);

			bufferedWriter = new BufferedWriter(new OutputStreamWriter(
					socket.getOutputStream(), "GBK"));

			String URL = "/common/info.cgi";
			StringBuffer request = new StringBuffer(URL);
			bufferedWriter.write("GET " + request.toString() + " HTTP/1.1"
					+ "\r\n");

			bufferedWriter.write("Host: " + address + ":" + port + "\r\n");

			bufferedWriter.write("UserAgent: IE8.0\r\n");

			bufferedWriter.write("Connection: Keep-Alive\r\n");

			bufferedWriter.write("\r\n");
			bufferedWriter.flush();

			bufferedReader = new BufferedReader(new InputStreamReader(
					socket.getInputStream(), "GBK"));
			String str;
			while ((str = bufferedReader.readLine()) != null) {
				if (str.contains("NUSP") || str.contains("NUPP")) {
					result = true;
					break;
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (bufferedWriter != null) {
					bufferedWriter.close();
				}
				if (bufferedReader != null) {
					bufferedReader.close();
				}
				if (socket != null)
					socket.close();
			} catch (IOException ioException) {
				ioException.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Polls relay health for one run, about once a second, while isRunning is true. index is the
	 * run counter that the relay success belonged to.
	 */
	private class ListenStateThread extends Thread {
		/**
		 * volatile because stopTunnelAndNotify and resetTunnel clear it from other threads while
		 * run() loops on it.
		 */
		private volatile boolean isRunning = true;
		private int index;

		public ListenStateThread(int index) {
			this.index = index;
		}

		/**
		 * For each tunnel index: too many keep-alive failures report ERROR/CONNECT_TIMEOUT, a
		 * relay status of -1 reports CLOSED/UNKNOWN, and a stale run counter only sets INIT. The
		 * first two set the port text to "-1" and call stopTunnelAndNotify(false), which
		 * increments tunnelIndex, so the stale check later in the same pass also fires.
		 */
		private void checkTunnelStates() {
			try {
				int maxTunnelSize = 1;
				boolean isMulti = isMultiPort();
				if (isMulti)
					maxTunnelSize = 2;

				for (int i = 0; i < maxTunnelSize; i++) {
					// check the max keep alive failed retry count, if max
					// stop local\remote\relay connect
					if (device != null
							&& device.getConnectionState(i) != null
							&& device.getConnectionState(i).getRetryCount() > maxKeepAliveFails) {
						DebugLog.log("The sending keep alive failed times had reached the max");
						device.getConnectionState(i).getOwner()
								.setPortText("-1");
						// Silent stop first, so the listener receives this specific ERROR code
						// instead of the generic CLOSED notice.
						stopTunnelAndNotify(false);
						setMode(TunnelMode.INIT);
						notifyTunnelState(
								device,
								TunnelConnState.TUNNEL_CONN_STATE_ERROR,
								TunnelConnType.TUNNEL_CONN_TYPE_RELAY,
								TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
						isRunning = false;
						device.getConnectionState(i).resetRetryCount();
					}

					// get relay client error, if any notify the user it's not
					// connected
					if (device != null
							&& device.getConnectionState(i) != null
							&& relayClient.getTunnelStatus(device
									.getConnectionState(i).getDeviceId()) == -1) {
						device.getConnectionState(i).getOwner()
								.setPortText("-1");
						stopTunnelAndNotify(false);
						setMode(TunnelMode.INIT);
						notifyTunnelState(device,
								TunnelConnState.TUNNEL_CONN_STATE_CLOSED,
								TunnelConnType.TUNNEL_CONN_TYPE_RELAY,
								TunnelErrorCode.TUNNEL_ERROR_CODE_UNKNOWN);
						isRunning = false;
						device.getConnectionState(i).resetRetryCount();
					}
					// stop monitoring once the tunnel index no longer matches
					// the one this thread was started for
					if (index != tunnelIndex) {
						DebugLog.log("ListenTunnelStateThread moniter trigered stop tunnel !");
						setMode(TunnelMode.INIT);
						isRunning = false;
					}

				}
				// One sleep after all indexes are checked. An interrupt here, or any other
				// exception, ends the thread through the catch below.
				Thread.sleep(1000);
			} catch (Exception ex) {
				ex.printStackTrace();
				DebugLog.log("sending keep alive failed exception msg="
						+ ex.getMessage());
				isRunning = false;
			}
		}

		public boolean isRunning() {
			return isRunning;
		}

		public void setRunning(boolean isRunning) {
			this.isRunning = isRunning;
		}

		public void run() {
			while (isRunning) {
				checkTunnelStates();
			}
		}
	}

	/**
	 * Runs connectTunnel for one tunnel index and keeps the error code for RelayTunnelThread. It
	 * counts down the shared latch on every path, so the relay thread's await returns even when
	 * this connection fails.
	 */
	private class ConnectThread extends Thread {

		/**
		 * Read by RelayTunnelThread after latch.await(), and countDown() makes this write visible
		 * to that reader.
		 */
		private TunnelErrorCode errorCode = TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR;
		private CountDownLatch latch;
		private int port = -1;
		private DeviceInfo device;
		private int index = 0;

		public ConnectThread(DeviceInfo device, int index, CountDownLatch latch) {
			this.device = device;
			this.index = index;
			this.latch = latch;
		}

		public TunnelErrorCode getErrorCode() {
			return errorCode;
		}

		@Override
		public void run() {

			try {
				Logger2.log("TunnelWorker", "multi tunnel index:" + index
						+ " begin");
				// port stays -1 when connectTunnel throws, which sends control to the failure
				// branch below.
				port = connectTunnel(device, index);
				if (port == -1) {
					Logger2.log("TunnelWorker", "multi tunnel index:" + index
							+ " port -1");
					errorCode = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
				}
				
			} catch (NetAccessException ne) {
				ne.printStackTrace();
				Logger2.log("TunnelWorker", "NetAccessException");
				errorCode = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			} catch (MaxUsersException mue) {
				mue.printStackTrace();
				errorCode = TunnelErrorCode.TUNNEL_ERROR_CODE_MAX_USERS;
			} catch (RelayConnectException rce) {
				rce.printStackTrace();
				errorCode = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER;
			} catch (RelayServerFullException rsfe) {
				rsfe.printStackTrace();
				errorCode = TunnelErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL;
			} catch (DeviceNotReadyException dnre) {
				dnre.printStackTrace();
				errorCode = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT;
			} catch (Exception e) {
				errorCode = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			}

			if (port != -1) {
				Logger2.log("TunnelWorker", "multi tunnel index:" + index
						+ " success");
			} else {

				Logger2.log("TunnelWorker", "multi tunnel index:" + index
						+ " fail");

				// Makes sure a failed port is never reported as NO_ERROR.
				if (errorCode == TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) {
					errorCode = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
				}
				// A failure cancels the sibling, since the multi-port result counts as a success
				// only when both indexes succeed.
				if (index == 0) {
					if (connectThread1 != null) {
						connectThread1.interrupt();
					}
				} else {
					if (connectThread0 != null) {
						connectThread0.interrupt();
					}
				}
			}

			// Every exception is caught above, so this line is reached on every path and the relay
			// thread cannot wait forever.
			latch.countDown();

		}

	}

	/**
	 * index holds the run counter captured when start() built the thread.
	 */
	private abstract class TunnelThread extends Thread {

		protected DeviceInfo device;

		protected int index;

		public TunnelThread(DeviceInfo device, int index) {
			this.device = device;
			this.index = index;
		}
	}

	/**
	 * Builds the relay connection, then waits for both probe threads and claims RELAY only if no
	 * direct path won and the run is still current. On failure it tears down relay state and
	 * reports ERROR/RELAY if mode is still UNKNOW.
	 */
	private class RelayTunnelThread extends TunnelThread {

		public RelayTunnelThread(DeviceInfo device, int index) {
			super(device, index);
		}

		/**
		 * Joins the local thread, then the remote thread. An interrupt during a join is printed
		 * and clears the interrupt status, and the next join still runs.
		 */
		private void waitForPeers() {

			DebugLog.log("wait for local");
			if (localThread != null) {
				try {
					localThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			DebugLog.log("wait for remote");
			if (remoteThread != null) {
				try {
					remoteThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void run() {
			TunnelErrorCode errCode = TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR;
			int port = -1;
			try {

				Logger2.log("TunnelWorker", "create relay tunnel for camera");

				// The multi-port path clears the per-index modes, starts connect thread 0, waits
				// 1500 ms, starts thread 1, and waits for both on the latch. An interrupt during
				// await goes to the generic catch as CONNECT_TIMEOUT.
				if (isMultiPort()) {
					clearConnectModes();
					Logger2.log("TunnelWorker", "create multi tunnel for camera");

					CountDownLatch latch = new CountDownLatch(2);

					connectThread0 = new ConnectThread(TunnelWorker.this.device, 0, latch);
					connectThread0.start();

					try {
						Thread.sleep(1500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					connectThread1 = new ConnectThread(TunnelWorker.this.device, 1, latch);
					connectThread1.start();

					latch.await();
					TunnelErrorCode errCode0 = connectThread0.getErrorCode();
					TunnelErrorCode errCode1 = connectThread1.getErrorCode();

					if (errCode0 != TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR
							|| errCode1 != TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) {
						// When both indexes fail, index 0's error code wins.
						if (errCode0 != TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) {
							errCode = errCode0;
						} else {
							errCode = errCode1;
						}
					} else {
						errCode = TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR;
					}

					// Multi-port success is judged from the error codes alone; port is not checked
					// on this path.
					port = -1;
				}

				else {
					Logger2.log("TunnelWorker",
							"create single tunnel for camera");
					port = connectTunnel(device, 0);
					if (port == -1) {
						Logger2.log("TunnelWorker", "single tunnel port -1");
						errCode = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
					}
				}
			} catch (NetAccessException ne) {
				ne.printStackTrace();
				Logger2.log("TunnelWorker", "NetAccessException");
				errCode = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			} catch (MaxUsersException mue) {
				mue.printStackTrace();
				errCode = TunnelErrorCode.TUNNEL_ERROR_CODE_MAX_USERS;
			} catch (RelayConnectException rce) {
				rce.printStackTrace();
				errCode = TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER;
			} catch (RelayServerFullException rsfe) {
				rsfe.printStackTrace();
				errCode = TunnelErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL;
			} catch (DeviceNotReadyException dnre) {
				dnre.printStackTrace();
				errCode = TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT;
			} catch (Exception e) {
				errCode = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
			}

			// isMultiPort is evaluated again here; in single mode a port of -1 with no error code
			// still counts as CONNECT_TIMEOUT.
			if (!isMultiPort()) {
				if (port == -1 && errCode == TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR) {
					Logger2.log("TunnelWorker", "single tunnel port -1");
					errCode = TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT;
				}
			}

			Logger2.log("TunnelWorker", "The error code is " + errCode
					+ "is interrupted is " + this.isInterrupted());
			// Relay success is decided only after both probe threads end, so a direct path that
			// succeeds takes precedence.
			waitForPeers();
			DebugLog.log("Conn type = " + getMode().name());

			// Thread.interrupted() also clears the flag. An interrupt from a direct win or a stop
			// after the joins ends the thread here without any cleanup or notice.
			if (Thread.interrupted()) {
				return;
			}

			// All four must hold: no error, the run is still current, no direct path won, and no
			// interrupt since the check above.
			if (TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR == errCode
					&& index == tunnelIndex
					&& getMode() == TunnelMode.UNKNOW
					&& !this.isInterrupted()) {
				setMode(TunnelMode.RELAY);
				// The per-index modes are merged only after a multi-port success; a single-tunnel
				// success leaves lastConnectKey unchanged.
				if (isMultiPort()) {
					updateLastConnectMode();
					Logger2.log("TunnelWorker", "Success to create multi-tunnel");
				} else {
					Logger2.log("TunnelWorker",
							"Success to create single-tunnel");
				}
				notifyTunnelState(device,
						TunnelConnState.TUNNEL_CONN_STATE_READY,
						TunnelConnType.TUNNEL_CONN_TYPE_RELAY, errCode);
				// The listen thread gets this run's counter, so a later stop makes it exit through
				// the stale-index check.
				listenThread = new ListenStateThread(index);
				listenThread.setRunning(true);
				listenThread.start();
			} else {
				// Also reached when a direct path won. Mode is then LOCAL or REMOTE, so
				// resetTunnel clears relay state and no ERROR is sent.
				Logger2.log("TunnelWorker", "tunnelindex " + (index == tunnelIndex));
				updateLastConnectMode();
				resetTunnel();
				if (getMode() == TunnelMode.UNKNOW) {
					setMode(TunnelMode.INIT);
					notifyTunnelState(device,
							TunnelConnState.TUNNEL_CONN_STATE_ERROR,
							TunnelConnType.TUNNEL_CONN_TYPE_RELAY, errCode);
				}
			}
		}
	}

	/**
	 * Probes each service named in the device's tunnel flags over its local address. It claims
	 * LOCAL only if every enabled probe passes and the run is still current.
	 */
	private class LocalTunnelThread extends TunnelThread {
		private boolean cancelled;

		public LocalTunnelThread(DeviceInfo device, int index) {
			super(device, index);
		}

		private boolean checkLocalAccess() {
			if ((device.getTunnelFlags() & 1) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						TunnelWorker.this.device.getLocalAddress(),
						Integer.parseInt(TunnelWorker.this.device
								.getPortStrings()[0]));
				String result = TunnelWorker.this.fetchMacAddress(url, 3000);
				if (result == null || "".equals(result)
						|| !result.toUpperCase().equals(device.getMacAddress().toUpperCase()))
					return false;
			}

			if ((device.getTunnelFlags() & 2) > 0) {
				String url = String.format("https://%s:%d/common/info.cgi",
						TunnelWorker.this.device.getLocalAddress(),
						Integer.parseInt(TunnelWorker.this.device
								.getPortStrings()[1]));
				String result = TunnelWorker.this.fetchMacAddress(url, 3000);

				if (result == null || "".equals(result)
						|| !result.toUpperCase().equals(device.getMacAddress().toUpperCase()))
					return false;
			}

			// Bits 8 and 4 probe the fixed ports 5160 and 5150, which getLocalPort also returns,
			// with a 10000 ms timeout each.
			if ((device.getTunnelFlags() & 8) > 0) {
				if (!TunnelWorker.this.probeRelayPort(
						TunnelWorker.this.device.getLocalAddress(), 5160, 10000)) {
					return false;
				}
			}

			if ((device.getTunnelFlags() & 4) > 0) {
				if (!TunnelWorker.this.probeRelayPort(
						TunnelWorker.this.device.getLocalAddress(), 5150, 10000)) {
					return false;
				}
			}

			if ((device.getTunnelFlags() & 16) > 0) {
				String url = String.format("http://%s:%d/dws/api/Login",
						TunnelWorker.this.device.getLocalAddress(),
						device.getLoginPorts()[0]);
				if (!TunnelWorker.this.sendShareportRequest(url)) {
					return false;
				}
			}

			if ((device.getTunnelFlags() & 32) > 0) {
				String url = String.format("https://%s:%d/dws/api/Login",
						TunnelWorker.this.device.getLocalAddress(),
						device.getLoginPorts()[1]);
				if (!TunnelWorker.this.sendShareportRequest(url)) {
					return false;
				}
			}

			if ((device.getTunnelFlags() & 256) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						TunnelWorker.this.device.getLocalAddress(),
						TunnelWorker.this.device.getAltPorts()[0]);
				String result = TunnelWorker.this.fetchMacAddress(url, 3000);
				if (result == null || "".equals(result)
						|| !result.toUpperCase().equals(device.getMacAddress().toUpperCase()))
					return false;
			}

			if ((device.getTunnelFlags() & 64) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						TunnelWorker.this.device.getLocalAddress(),
						TunnelWorker.this.device.getInfoPorts()[0]);
				if (!TunnelWorker.this.probeHttpUrl(url, 3000)) {
					return false;
				}
			}
			if ((device.getTunnelFlags() & 128) > 0) {
				String url = String.format("https://%s:%d/common/info.cgi",
						TunnelWorker.this.device.getLocalAddress(),
						TunnelWorker.this.device.getInfoPorts()[1]);
				if (!TunnelWorker.this.probeHttpUrl(url, 3000)) {
					return false;
				}
			}

			if ((device.getTunnelFlags() & 512) > 0) {
				String url;
				if ((device.getFlags() & 2) > 0) {
					url = String.format("https://%s:%d/common/info.cgi",
							TunnelWorker.this.device.getLocalAddress(),
							Integer.parseInt(TunnelWorker.this.device
									.getPortStrings()[1]));
				} else {
					url = String.format("http://%s:%d/common/info.cgi",
							TunnelWorker.this.device.getLocalAddress(),
							Integer.parseInt(TunnelWorker.this.device
									.getPortStrings()[0]));
				}
				String result = TunnelWorker.this.fetchMacAddress(url, 3000);
				if (result == null || "".equals(result)
						|| !result.toUpperCase().equals(device.getMacAddress().toUpperCase()))
					return false;
			}
			// Bit 1024 always checks the HTTP port, and also checks HTTPS when device flag bit 2
			// is set.
			if ((device.getTunnelFlags() & 1024) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						TunnelWorker.this.device.getLocalAddress(),
						Integer.parseInt(TunnelWorker.this.device
								.getPortStrings()[0]));
				String result = TunnelWorker.this.fetchMacAddress(url, 3000);
				if (result == null || "".equals(result)
						|| !result.toUpperCase().equals(device.getMacAddress().toUpperCase()))
					return false;
				if ((device.getFlags() & 2) > 0) {
					url = String.format("https://%s:%d/common/info.cgi",
							TunnelWorker.this.device.getLocalAddress(),
							Integer.parseInt(TunnelWorker.this.device
									.getPortStrings()[1]));
					result = TunnelWorker.this.fetchMacAddress(url, 3000);
					if (result == null || "".equals(result)
							|| !result.toUpperCase().equals(device.getMacAddress().toUpperCase()))
						return false;
				}
			}
			if ((device.getTunnelFlags() & 2048) > 0) {
				String url;
				if ((device.getFlags() & 2) > 0) {
					url = String
							.format("https://%s:%d/dws/api/Login",
									TunnelWorker.this.device.getLocalAddress(),
									device.getLoginPorts()[1]);
				} else {
					url = String.format("http://%s:%d/dws/api/Login",
							TunnelWorker.this.device.getLocalAddress(),
							device.getLoginPorts()[0]);
				}
				if (!TunnelWorker.this.sendShareportRequest(url)) {
					return false;
				}
			}
			if ((device.getTunnelFlags() & 4096) > 0) {
				String url;
				if ((device.getFlags() & 2) > 0) {
					url = String.format("https://%s:%d/common/info.cgi",
							TunnelWorker.this.device.getLocalAddress(),
							TunnelWorker.this.device.getInfoPorts()[1]);
				} else {
					url = String.format("http://%s:%d/common/info.cgi",
							TunnelWorker.this.device.getLocalAddress(),
							TunnelWorker.this.device.getInfoPorts()[0]);
				}
				if (!TunnelWorker.this.probeHttpUrl(url, 3000)) {
					return false;
				}
			}
			return true;
		}

		public void setCancelled(boolean cancelled) {
			this.cancelled = cancelled;
		}

		/**
		 * A success in a stale run, or after REMOTE has already won, is dropped quietly. Otherwise
		 * setMode(LOCAL) interrupts the remote and relay threads. A failure is reported only when
		 * cancelled is true, and start() sets it to false.
		 */
		public void run() {
			if (checkLocalAccess()) {
				if (index != tunnelIndex || getMode() == TunnelMode.REMOTE) {
					return;
				}
				setMode(TunnelMode.LOCAL);
				notifyTunnelState(device,
						TunnelConnState.TUNNEL_CONN_STATE_READY,
						TunnelConnType.TUNNEL_CONN_TYPE_LOCAL,
						TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
			} else if (cancelled && index == tunnelIndex) {
				setMode(TunnelMode.INIT);
				notifyTunnelState(device,
						TunnelConnState.TUNNEL_CONN_STATE_ERROR,
						TunnelConnType.TUNNEL_CONN_TYPE_LOCAL,
						TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
			}
		}

	}

	/**
	 * Mirror of LocalTunnelThread on the remote address, using entries [2] and [3] of the port
	 * arrays, getAltPorts()[1], and the device's relay ports.
	 */
	private class RemoteTunnelThread extends TunnelThread {
		private boolean cancelled;

		public RemoteTunnelThread(DeviceInfo device, int index) {
			super(device, index);
		}

		/**
		 * Same order and MAC rule as checkLocalAccess; the first failing probe returns false, and
		 * tunnel flags of 0 pass with no probes.
		 */
		private boolean checkRemoteAccess() {
			if ((device.getTunnelFlags() & 1) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						TunnelWorker.this.device.getRemoteAddress(),
						Integer.parseInt(TunnelWorker.this.device
								.getPortStrings()[2]));
				String result = TunnelWorker.this.fetchMacAddress(url, 3000);
				if (result == null || "".equals(result)
						|| !result.toUpperCase().equals(device.getMacAddress().toUpperCase()))
					return false;
			}

			if ((device.getTunnelFlags() & 2) > 0) {
				String url = String.format("https://%s:%d/common/info.cgi",
						TunnelWorker.this.device.getRemoteAddress(),
						Integer.parseInt(TunnelWorker.this.device
								.getPortStrings()[3]));
				String result = TunnelWorker.this.fetchMacAddress(url, 3000);

				if (result == null || "".equals(result)
						|| !result.toUpperCase().equals(device.getMacAddress().toUpperCase()))
					return false;
			}

			// Bit 8 probes the secondary relay port and bit 4 the primary one, the same ports
			// getRemotePort returns for UPPLAY and UPVIEW.
			if ((device.getTunnelFlags() & 8) > 0) {
				if (!TunnelWorker.this.probeRelayPort(
						TunnelWorker.this.device.getRemoteAddress(),
						TunnelWorker.this.device.getSecondaryRelayPort(), 10000)) {
					return false;
				}
			}

			if ((device.getTunnelFlags() & 4) > 0) {
				if (!TunnelWorker.this.probeRelayPort(
						TunnelWorker.this.device.getRemoteAddress(),
						TunnelWorker.this.device.getPrimaryRelayPort(), 10000)) {
					return false;
				}
			}

			if ((device.getTunnelFlags() & 16) > 0) {
				String url = String.format("http://%s:%d/dws/api/Login",
						TunnelWorker.this.device.getRemoteAddress(),
						device.getLoginPorts()[2]);
				if (!TunnelWorker.this.sendShareportRequest(url)) {
					return false;
				}
			}

			if ((device.getTunnelFlags() & 32) > 0) {
				String url = String.format("https://%s:%d/dws/api/Login",
						TunnelWorker.this.device.getRemoteAddress(),
						device.getLoginPorts()[3]);
				if (!TunnelWorker.this.sendShareportRequest(url)) {
					return false;
				}
			}

			if ((device.getTunnelFlags() & 256) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						TunnelWorker.this.device.getRemoteAddress(),
						TunnelWorker.this.device.getAltPorts()[1]);
				String result = TunnelWorker.this.fetchMacAddress(url, 3000);
				if (result == null || "".equals(result)
						|| !result.toUpperCase().equals(device.getMacAddress().toUpperCase()))
					return false;
			}

			if ((device.getTunnelFlags() & 64) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						TunnelWorker.this.device.getRemoteAddress(),
						TunnelWorker.this.device.getInfoPorts()[2]);
				if (!TunnelWorker.this.probeHttpUrl(url, 3000)) {
					return false;
				}
			}
			if ((device.getTunnelFlags() & 128) > 0) {
				String url = String.format("https://%s:%d/common/info.cgi",
						TunnelWorker.this.device.getRemoteAddress(),
						TunnelWorker.this.device.getInfoPorts()[3]);
				if (!TunnelWorker.this.probeHttpUrl(url, 3000)) {
					return false;
				}
			}

			if ((device.getTunnelFlags() & 512) > 0) {
				String url;
				if ((device.getFlags() & 2) > 0) {
					url = String.format("https://%s:%d/common/info.cgi",
							TunnelWorker.this.device.getRemoteAddress(),
							Integer.parseInt(TunnelWorker.this.device
									.getPortStrings()[3]));
				} else {
					url = String.format("http://%s:%d/common/info.cgi",
							TunnelWorker.this.device.getRemoteAddress(),
							Integer.parseInt(TunnelWorker.this.device
									.getPortStrings()[2]));
				}

				String result = TunnelWorker.this.fetchMacAddress(url, 3000);
				if (result == null || "".equals(result)
						|| !result.toUpperCase().equals(device.getMacAddress().toUpperCase()))
					return false;
			}
			if ((device.getTunnelFlags() & 1024) > 0) {
				String url = String.format("http://%s:%d/common/info.cgi",
						TunnelWorker.this.device.getRemoteAddress(),
						Integer.parseInt(TunnelWorker.this.device
								.getPortStrings()[2]));
				String result = TunnelWorker.this.fetchMacAddress(url, 3000);
				if (result == null || "".equals(result)
						|| !result.toUpperCase().equals(device.getMacAddress().toUpperCase()))
					return false;
				if ((device.getFlags() & 2) > 0) {
					url = String.format("https://%s:%d/common/info.cgi",
							TunnelWorker.this.device.getRemoteAddress(),
							Integer.parseInt(TunnelWorker.this.device
									.getPortStrings()[3]));
					result = TunnelWorker.this.fetchMacAddress(url, 3000);
					if (result == null || "".equals(result)
							|| !result.toUpperCase().equals(device.getMacAddress().toUpperCase()))
						return false;
				}
			}

			if ((device.getTunnelFlags() & 2048) > 0) {
				String url;
				if ((device.getFlags() & 2) > 0) {
					url = String
							.format("https://%s:%d/dws/api/Login",
									TunnelWorker.this.device.getRemoteAddress(),
									device.getLoginPorts()[3]);
				} else {
					url = String.format("http://%s:%d/dws/api/Login",
							TunnelWorker.this.device.getRemoteAddress(),
							device.getLoginPorts()[2]);
				}
				if (!TunnelWorker.this.sendShareportRequest(url)) {
					return false;
				}
			}

			if ((device.getTunnelFlags() & 4096) > 0) {
				String url;
				if ((device.getFlags() & 2) > 0) {
					url = String.format("https://%s:%d/common/info.cgi",
							TunnelWorker.this.device.getRemoteAddress(),
							TunnelWorker.this.device.getInfoPorts()[3]);
				} else {
					url = String.format("http://%s:%d/common/info.cgi",
							TunnelWorker.this.device.getRemoteAddress(),
							TunnelWorker.this.device.getInfoPorts()[2]);
				}
				if (!TunnelWorker.this.probeHttpUrl(url, 3000)) {
					return false;
				}
			}
			return true;
		}

		public void setCancelled(boolean cancelled) {
			this.cancelled = cancelled;
		}

		/**
		 * setMode(REMOTE) interrupts only the relay and connect threads. A local probe still
		 * running finds mode REMOTE when it finishes and returns without notifying.
		 */
		public void run() {
			if (checkRemoteAccess()) {
				if (index != tunnelIndex || getMode() == TunnelMode.LOCAL) {
					return;
				}
				setMode(TunnelMode.REMOTE);
				notifyTunnelState(device,
						TunnelConnState.TUNNEL_CONN_STATE_READY,
						TunnelConnType.TUNNEL_CONN_TYPE_REMOTE,
						TunnelErrorCode.TUNNEL_ERROR_CODE_NO_ERROR);
			} else if (cancelled && index == tunnelIndex) {
				setMode(TunnelMode.INIT);
				notifyTunnelState(device,
						TunnelConnState.TUNNEL_CONN_STATE_ERROR,
						TunnelConnType.TUNNEL_CONN_TYPE_REMOTE,
						TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT);
			}
		}
	}

}
