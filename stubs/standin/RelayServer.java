/*
 * Stand-in relay server (not part of the app): stands in for the maker's relay service that the relay
 * client library (stubs/relay/RelayClient) reaches when a device answers on neither its local nor its
 * remote address. Two ports on 127.0.0.1: sessions (one text line each way: "LEGACY mac firmware model",
 * "RELAY device-id token", "STATUS"; answers OK, UNKNOWN for a device it does not know, FULL past its
 * capacity) and forwarded connections ("OPEN device-id token device-port", then bytes both ways to that
 * port of the device on this machine). serve(device) makes a device stand-in known and puts the two
 * ports into that device's tunnel service answer.
 */
package standin;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class RelayServer {
    private static class Session {
        final Socket control;
        final String token;
        final List<Socket> open = new CopyOnWriteArrayList<>();

        Session(Socket control, String token) {
            this.control = control;
            this.token = token;
        }
    }

    private final ServerSocket control = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final ServerSocket data = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /** Devices the relay knows: MAC address (no colons) -> device id. */
    public final Map<String, String> devices = new ConcurrentHashMap<>();
    /** Open sessions by device id. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    public volatile int capacity = 8;
    /** Connections forwarded, "device-id:port", newest last. */
    public final List<String> forwarded = new CopyOnWriteArrayList<>();

    public RelayServer() throws IOException {
    }

    public RelayServer start() {
        spawn(() -> accept(control, true));
        spawn(() -> accept(data, false));
        return this;
    }

    public void stop() {
        close(control);
        close(data);
        for (Session s : sessions.values()) close(s.control);
    }

    /** The session port and the forwarding port, as the tunnel service names them. */
    public String ports() {
        return control.getLocalPort() + "," + data.getLocalPort();
    }

    /** Knows the device stand-in from now on, and its tunnel service answer names this relay. */
    public RelayServer serve(DeviceServer device) {
        devices.put(device.mac.replace(":", ""), String.valueOf(device.deviceId));
        device.relayPorts = ports();
        return this;
    }

    private void accept(ServerSocket server, boolean sessions) {
        try {
            while (true) {
                Socket s = server.accept();
                spawn(() -> {
                    if (sessions) session(s); else forward(s);
                });
            }
        } catch (IOException closed) {
            // stopped
        }
    }

    private String admit(boolean known) {
        return !known ? "UNKNOWN" : sessions.size() >= capacity ? "FULL" : "OK";
    }

    private void session(Socket s) {
        String id = null;
        Session session = null;
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                String[] w = line.split(" ", -1);
                String answer;
                if (w[0].equals("LEGACY")) {
                    answer = admit(devices.containsKey(w[1]));
                } else if (w[0].equals("RELAY")) {
                    answer = admit(devices.containsValue(w[1]));
                    if (answer.equals("OK")) sessions.put(id = w[1], session = new Session(s, w[2]));
                } else {
                    answer = session != null && sessions.get(id) == session ? "OK" : "UNKNOWN";
                }
                s.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException gone) {
            // the client left
        }
        if (session != null) {
            sessions.remove(id, session);
            for (Socket c : session.open) close(c);
        }
    }

    private void forward(Socket client) {
        try {
            String[] w = readLine(client.getInputStream()).split(" ", -1);
            Session session = sessions.get(w[1]);
            if (!w[0].equals("OPEN") || session == null || !session.token.equals(w[2])) {
                client.close();
                return;
            }
            Socket device = new Socket(InetAddress.getLoopbackAddress(), Integer.parseInt(w[3]));
            session.open.add(client);
            session.open.add(device);
            forwarded.add(w[1] + ":" + w[3]);
            pipe(client, device);
            pipe(device, client);
        } catch (IOException | RuntimeException e) {
            close(client);
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c; (c = in.read()) != -1 && c != '\n'; ) sb.append((char) c);
        return sb.toString();
    }

    /** Copies one direction; when it ends both sockets close. */
    private static void pipe(Socket from, Socket to) {
        spawn(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
            } catch (IOException gone) {
                // either side closed
            }
            close(from);
            close(to);
        });
    }

    private static void spawn(Runnable r) {
        Thread t = new Thread(r, "relay-server");
        t.setDaemon(true);
        t.start();
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    public static void main(String[] args) throws Exception {
        DeviceServer device = new DeviceServer(0).start();
        RelayServer relay = new RelayServer().start().serve(device);
        System.out.println("relay stand-in on 127.0.0.1, session and forwarding ports " + relay.ports()
                + ", serving the device stand-in whose tunnel service is " + device.http.baseUrl());
        Thread.currentThread().join();
    }
}
