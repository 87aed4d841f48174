// Stand-in of the relay (XStunt) client library, a native library in the product (not part of the app); written from TunnelWorker's calls.
package relay;

import app.connection.ConnectionState;
import app.connection.TunnelApi;
import app.device.Device;
import app.device.DeviceInfo;
import exceptions.DeviceNotReadyException;
import exceptions.RelayConnectException;
import exceptions.RelayServerFullException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Client of the relay service that TunnelWorker falls back to when neither the local nor the remote
 * address of a device answers. The relay runs on the tunnel service's host (the app's TunnelServer
 * setting). On the first of its two ports a session is held, one text line each way ("LEGACY mac
 * firmware model", "RELAY device-id token", "STATUS"; answer OK, UNKNOWN or FULL); on the second one
 * each forwarded connection starts with "OPEN device-id token device-port", then bytes go both ways.
 * A mapped port is a port on this machine whose connections the relay forwards to that port of the device.
 */
public class RelayClient {
    private static class Session {
        Socket control;
        BufferedReader in;
        String host;
        String token;
        int dataPort;
        final Map<Integer, ServerSocket> mapped = new ConcurrentHashMap<>();
    }

    /** Sessions opened by connectLegacy, by MAC address, until connectRelay names the device. */
    private final Map<String, Session> pending = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** The relay's last refusal (UNKNOWN, FULL); null when it was never reached or refused nothing. */
    private volatile String refusal;

    public String setupXStunt(String deviceId, String[] ports)
            throws RelayConnectException, RelayServerFullException, DeviceNotReadyException {
        if (!sessions.containsKey(deviceId)) {
            if ("FULL".equals(refusal)) throw new RelayServerFullException(deviceId);
            if ("UNKNOWN".equals(refusal)) throw new DeviceNotReadyException(deviceId);
            throw new RelayConnectException(deviceId);
        }
        int port = Integer.parseInt(ports[0]);
        mapPort(deviceId, port, 1);
        return deviceId + "," + queryPort(deviceId, port);
    }

    public int connectLegacy(String macAddress, String firmwareVersion, String model, Device relay) {
        Session s = open(relay);
        if (s == null || !ask(s, "LEGACY " + macAddress + " " + firmwareVersion + " " + model)) {
            close(s);
            return -1;
        }
        pending.put(macAddress, s);
        return 0;
    }

    public int connectRelay(ConnectionState state, int flags, DeviceInfo device) {
        Session s = pending.remove(device.getMacAddress());
        if (s == null) s = open(state.getOwner());
        if (s == null) return -1;
        s.token = state.getSessionToken();
        if (!ask(s, "RELAY " + state.getDeviceId() + " " + s.token)) {
            close(s);
            return -1;
        }
        sessions.put(state.getDeviceId(), s);
        return 0;
    }

    /** Opens a local port whose connections the relay forwards to localPort of the device. */
    public synchronized void mapPort(String deviceId, int localPort, int serviceType) {
        Session s = sessions.get(deviceId);
        if (s == null || s.mapped.containsKey(localPort)) return;
        try {
            ServerSocket listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            s.mapped.put(localPort, listener);
            spawn(() -> {
                try {
                    while (true) {
                        Socket app = listener.accept();
                        spawn(() -> forward(app, s, deviceId, localPort));
                    }
                } catch (IOException closed) {
                    // disconnected
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int queryPort(String deviceId, int localPort) {
        Session s = sessions.get(deviceId);
        ServerSocket listener = s == null ? null : s.mapped.get(localPort);
        return listener == null ? -1 : listener.getLocalPort();
    }

    /** 0 while the relay holds the device's session, -1 once it is gone. */
    public int getTunnelStatus(String deviceId) {
        Session s = sessions.get(deviceId);
        return s != null && ask(s, "STATUS") ? 0 : -1;
    }

    public void disconnect(String deviceId) {
        close(sessions.remove(deviceId));
    }

    public void reset() {
        for (String id : sessions.keySet()) disconnect(id);
        for (String mac : pending.keySet()) close(pending.remove(mac));
        refusal = null;
    }

    private Session open(Device relay) {
        if (TunnelApi.serverHost == null || relay == null) return null;
        Session s = new Session();
        try {
            s.host = URI.create("http://" + TunnelApi.serverHost).getHost();
            s.dataPort = relay.port2;
            s.control = new Socket();
            s.control.connect(new InetSocketAddress(s.host, relay.port1), 5000);
            s.control.setSoTimeout(5000);
            s.in = new BufferedReader(new InputStreamReader(s.control.getInputStream(), StandardCharsets.UTF_8));
            return s;
        } catch (Exception e) {
            close(s);
            return null;
        }
    }

    /** Sends one line; true when the relay answers OK, a refusal is kept for setupXStunt. */
    private boolean ask(Session s, String line) {
        synchronized (s) {
            try {
                s.control.getOutputStream().write((line + "\n").getBytes(StandardCharsets.UTF_8));
                String answer = s.in.readLine();
                if ("OK".equals(answer)) return true;
                if (answer != null) refusal = answer;
            } catch (IOException e) {
                // the relay is gone
            }
            return false;
        }
    }

    private void forward(Socket app, Session s, String deviceId, int port) {
        try {
            Socket relay = new Socket(s.host, s.dataPort);
            relay.getOutputStream().write(("OPEN " + deviceId + " " + s.token + " " + port + "\n").getBytes(StandardCharsets.UTF_8));
            pipe(app, relay);
            pipe(relay, app);
        } catch (IOException e) {
            closeQuietly(app);
        }
    }

    /** Copies one direction; when it ends both sockets close. */
    private static void pipe(Socket from, Socket to) {
        spawn(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException gone) {
                // either side closed
            }
            closeQuietly(from);
            closeQuietly(to);
        });
    }

    private static void spawn(Runnable r) {
        Thread t = new Thread(r, "relay-client");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Session s) {
        if (s == null) return;
        closeQuietly(s.control);
        for (ServerSocket listener : s.mapped.values()) closeQuietly(listener);
    }

    private static void closeQuietly(java.io.Closeable c) {
        try {
            if (c != null) c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }
}
