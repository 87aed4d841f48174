/*
 * Stand-in NVR (not part of the app): the NUSP control port on 127.0.0.1 as the app's NVR client
 * speaks it (text requests "METHOD url NUSP/x", "Name: value" headers, blank line, optional body).
 * State: the admin password, the firmware version and the camera slots; answers are computed from
 * them: USERLOGIN checks the password body and lists the cameras (per-camera headers from 2.8.0 on,
 * comma lists before), DESCRIBE of "live#<channel>_Low" answers 200 with the 64-byte stream header (tag "H264" or "NUMJ" by codec)
 * for an online channel and 404 otherwise (the live stream names the camera id, the probe its channel),
 * SETUP opens a stream session on that connection, PLAY answers 200 for an open session and starts
 * JPEG frames of the stand-in device's picture on the SETUP connection, PTZCONTROL
 * records the control per channel. The login
 * connection stays open as the text session and answers KEEPALIVE with ACK.
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class NvrServer {
    /** One camera slot of the NVR. */
    public static class Camera {
        public String name, model;
        public int id, channel;
        public boolean ptz, online = true;
        public int width = 640, height = 480;
        /** Stream type DESCRIBE gives: 8 is H.264; the stand-in streams JPEG frames, which any other type selects. */
        public int codec = 0;

        public Camera(String name, String model, int id, int channel) {
            this.name = name;
            this.model = model;
            this.id = id;
            this.channel = channel;
        }
    }

    public final List<Camera> cameras = new CopyOnWriteArrayList<>();
    public final Map<Integer, String> ptzControls = new ConcurrentHashMap<>();
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Sessions of open stream connections (SETUP), which PLAY names, and those PLAY started. */
    private final List<String> streams = new CopyOnWriteArrayList<>(), playing = new CopyOnWriteArrayList<>();
    /** Frames the app acknowledged (4 bytes 0xff after each packet it read). */
    public final java.util.concurrent.atomic.AtomicInteger acks = new java.util.concurrent.atomic.AtomicInteger();
    public volatile String username = "admin";
    public volatile String password = "";
    public volatile String version = "2.8.0";
    private final ServerSocket server;
    private volatile int sessions;

    public NvrServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
    }

    public NvrServer start() {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "NvrServer-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "NvrServer");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() throws IOException {
        server.close();
    }

    public int port() {
        return server.getLocalPort();
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String[] head = readHead(in);
            if (head == null) return;
            String[] line = head[0].split(" ");
            Map<String, String> h = headers(head);
            requests.add(line[0] + " " + line[1]);
            String channel = line[1].contains("#") ? line[1].substring(line[1].indexOf('#') + 1).replace("_Low", "") : "";
            switch (line[0]) {
                case "USERLOGIN": {
                    byte[] pwd = in.readNBytes(Integer.parseInt(h.getOrDefault("Password-Length", "0")));
                    if (!username.equals(h.get("Username")) || !password.equals(new String(pwd, StandardCharsets.UTF_8))) {
                        reply(out, "401 Unauthorized", new LinkedHashMap<>(), null);
                        return;
                    }
                    reply(out, "200 OK", loginHeaders(h), null);
                    textSession(in, out);
                    return;
                }
                case "DESCRIBE": {
                    Camera cam = byChannel(channel);
                    if (cam == null || !cam.online) {
                        reply(out, "404 Not Found", new LinkedHashMap<>(), null);
                        return;
                    }
                    Map<String, String> r = new LinkedHashMap<>();
                    r.put("Content-Length", "64");
                    ByteBuffer b = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN);
                    b.putInt(0, cam.codec == 8 ? 0x34363248 : 0x4a4d554e).putShort(4, (short) cam.codec).putShort(6, (short) cam.width)
                            .putShort(8, (short) cam.height).putShort(10, (short) 15);
                    reply(out, "200 OK", r, b.array());
                    return;
                }
                case "SETUP": {
                    Camera cam = byChannel(channel);
                    if (cam == null || !cam.online || !h.containsKey("User-Session-No")) {
                        reply(out, "404 Not Found", new LinkedHashMap<>(), null);
                        return;
                    }
                    String session = String.valueOf(++sessions);
                    streams.add(session);
                    Map<String, String> r = new LinkedHashMap<>();
                    r.put("Session", session);
                    reply(out, "200 OK", r, null);
                    try {
                        stream(in, out, cam, session);   // until the app closes the stream connection
                    } finally {
                        streams.remove(session);
                        playing.remove(session);
                    }
                    return;
                }
                case "PLAY":
                    if (streams.contains(h.get("Session"))) playing.add(h.get("Session"));
                    reply(out, streams.contains(h.get("Session")) ? "200 OK" : "454 Session Not Found", new LinkedHashMap<>(), null);
                    return;
                case "PTZCONTROL": {
                    Camera cam = byChannel(channel);
                    if (cam == null || !cam.ptz) {
                        reply(out, "404 Not Found", new LinkedHashMap<>(), null);
                        return;
                    }
                    ptzControls.put(cam.channel, h.get("Control"));
                    reply(out, "200 OK", new LinkedHashMap<>(), null);
                    return;
                }
                default:
                    reply(out, "200 OK", new LinkedHashMap<>(), null);
            }
        } catch (IOException ignored) {
        }
    }

    private Map<String, String> loginHeaders(Map<String, String> request) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("CSeq", request.getOrDefault("CSeq", "0"));
        r.put("User-Session-No", String.valueOf(++sessions));
        r.put("Server-Version", version);
        if (compare(version, "2.8.0") >= 0) {
            r.put("Camera-Count", String.valueOf(cameras.size()));
            for (int i = 0; i < cameras.size(); i++) {
                Camera c = cameras.get(i);
                r.put("Camera-Names_" + i, c.name);
                r.put("Camera-Models_" + i, c.model);
                r.put("Camera-ID_" + i, String.valueOf(c.id));
                r.put("Channel-Numbers_" + i, String.valueOf(c.channel));
                r.put("Camera-PTZs_" + i, c.ptz ? "1" : "0");
            }
        } else {
            StringBuilder names = new StringBuilder(), models = new StringBuilder(), ids = new StringBuilder(),
                    channels = new StringBuilder(), ptzs = new StringBuilder();
            for (Camera c : cameras) {
                String sep = names.length() == 0 ? "" : ",";
                names.append(sep).append(c.name);
                models.append(sep).append(c.model);
                ids.append(sep).append(c.id);
                channels.append(sep).append(c.channel);
                ptzs.append(sep).append(c.ptz ? "1" : "0");
            }
            r.put("Camera-Names", names.toString());
            r.put("Camera-Models", models.toString());
            r.put("Camera-ID", ids.toString());
            r.put("Channel-Numbers", channels.toString());
            r.put("Camera-PTZs", ptzs.toString());
        }
        return r;
    }

    /**
     * Once PLAY names the session, JPEG frames at about 15 per second, each as the app reads them: a
     * 4-byte length (28), a 28-byte block with the packet length at 4 and the channel at 18, the
     * 12-byte frame header (type 0, frame length at 4), the frame; the app answers each with an ack.
     */
    private void stream(InputStream in, OutputStream out, Camera cam, String session) throws IOException {
        while (!playing.contains(session)) {
            if (server.isClosed()) return;
            sleep(20);
        }
        for (int frame = 0; !server.isClosed(); frame++) {
            byte[] jpg = DeviceServer.jpeg(frame);
            ByteBuffer b = ByteBuffer.allocate(4 + 28 + 12).order(ByteOrder.LITTLE_ENDIAN);
            b.putInt(0, 28).putInt(4 + 4, jpg.length + 12).putShort(4 + 18, (short) cam.channel).putInt(4 + 28 + 4, jpg.length);
            out.write(b.array());
            out.write(jpg);
            out.flush();
            if (in.readNBytes(4).length < 4) return;
            acks.incrementAndGet();
            sleep(66);
        }
    }

    private static void sleep(long ms) throws IOException {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new java.io.InterruptedIOException();
        }
    }

    /** The text session: each KEEPALIVE gets an ACK until the client closes. */
    private void textSession(InputStream in, OutputStream out) throws IOException {
        String[] head;
        while ((head = readHead(in)) != null) {
            requests.add(head[0].split(" ")[0]);
            if (head[0].startsWith("KEEPALIVE")) {
                out.write("ACK NUTEXTSESSION/1.0\r\nContent-Length:0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
    }

    private Camera byChannel(String channel) {
        for (Camera c : cameras) {
            if (String.valueOf(c.channel).equals(channel) || String.valueOf(c.id).equals(channel)) return c;
        }
        return null;
    }

    private static void reply(OutputStream out, String status, Map<String, String> headers, byte[] body) throws IOException {
        StringBuilder b = new StringBuilder("NUSP/1.0 ").append(status).append("\r\n");
        headers.forEach((k, v) -> b.append(k).append(": ").append(v).append("\r\n"));
        out.write(b.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        if (body != null) out.write(body);
        out.flush();
    }

    /** Lines up to the blank line, or null at the end of the stream. */
    private static String[] readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            buf.write(c);
            String s = buf.toString(StandardCharsets.UTF_8);
            if (s.endsWith("\r\n\r\n")) return s.trim().split("\r\n");
        }
        return null;
    }

    private static Map<String, String> headers(String[] head) {
        Map<String, String> h = new LinkedHashMap<>();
        for (int i = 1; i < head.length; i++) {
            int sep = head[i].indexOf(':');
            if (sep > 0) h.put(head[i].substring(0, sep).trim(), head[i].substring(sep + 1).trim());
        }
        return h;
    }

    private static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.min(x.length, y.length); i++) {
            int d = Integer.compare(Integer.parseInt(x[i]), Integer.parseInt(y[i]));
            if (d != 0) return d;
        }
        return Integer.compare(x.length, y.length);
    }

    /** java standin.NvrServer [port] [password]: serves two cameras until stopped. */
    public static void main(String[] args) throws Exception {
        NvrServer nvr = new NvrServer(args.length > 0 ? Integer.parseInt(args[0]) : 5150);
        nvr.password = args.length > 1 ? args[1] : "admin";
        nvr.cameras.add(new Camera("Front door", "DCS-2130", 11, 1));
        nvr.cameras.add(new Camera("Garden", "DCS-5222L", 12, 2));
        nvr.cameras.get(1).ptz = true;
        nvr.start();
        System.out.println("NVR stand-in on 127.0.0.1:" + nvr.port());
        Thread.currentThread().join();
    }
}
