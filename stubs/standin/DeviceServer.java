/*
 * Stand-in device (not part of the app): one camera on 127.0.0.1 that answers the camera CGI pages
 * from in-memory state (a value set is read back), on HTTP and on HTTPS (a self-signed key made at the
 * first start; DCP reports that port as the camera's HTTPS port), streams Content-Length framed JPEG video and
 * header-framed PCM audio, serves the tunnel service pages (/tssm/register.php, /tssmc.php) and answers DCP
 * discovery over UDP. Other parts add their pages with route()/page() (e.g. DeviceRouterPages).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DeviceServer {
    /** DCP wire alphabet (base64 with another alphabet and '$' as pad). */
    private static final String DCP_ALPHABET = "qazwersdfxcvbgtyhnmjklpoiu5647382910+/POIKLMJUYTGHNBVFREWSDCXZAQ";
    private static final String STD_ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public final StandinServer http;
    /** The same pages over TLS (route() adds each page to both listeners). */
    public final HttpsServer https;
    private static SSLContext tls;
    /** Camera CGI state: page path -> key/value. */
    public final Map<String, Map<String, String>> pages = new ConcurrentHashMap<>();
    /** Requests seen, "METHOD path?query", newest last. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    public volatile String username = "admin";
    public volatile String password = "";
    public volatile String mac = "B0:C5:54:11:22:33";
    public volatile String model = "DCS-930L";
    public volatile int deviceId = 30012345;
    /** Mydlink number and cloud token a DCP class-2 answer reports once bound. */
    public volatile String mydlinkNo = "";
    public volatile String cloudToken = "";
    public volatile int dcpReplyPort = 5978;
    /** Addresses the tunnel service reports: the LAN one and the WAN one ("" when behind NAT). */
    public volatile String localAddress = "127.0.0.1";
    public volatile String remoteAddress = "";
    /** The relay's two ports the tunnel service names ("" for none; see RelayServer.serve). */
    public volatile String relayPorts = "";
    private DatagramSocket dcp;
    private volatile boolean running;

    public DeviceServer(int port) throws IOException {
        http = new StandinServer(port);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls()));
        https.setExecutor(Executors.newCachedThreadPool());
        page("/common/info.cgi").putAll(Map.of("name", "Camera", "model", model, "version", "1.00",
                "hw_version", "A1", "macaddr", mac));
        page("/config/stream_info.cgi").putAll(Map.of("vprofilenum", "1", "vprofile1", "MJPEG",
                "vprofileres1", "320x240", "vprofileurl1", "/video/mjpg.cgi"));
        page("/config/mic.cgi").put("enable", "yes");
        page("/GetMultimedia.cgi").putAll(Map.of("Mode", "mjpeg", "Audio", "ulaw", "Video_Size", "320x240"));
        route("/", this::cgi);
        route("/video/mjpg.cgi", ex -> video(ex));
        route("/GetStream.cgi", ex -> {
            if (StandinServer.params(ex, null).containsKey("Audio")) audio(ex); else video(ex);
        });
        route("/audio/ACAS.cgi", this::audio);
        route("/image/jpeg.cgi", ex -> { log(ex); StandinServer.send(ex, 200, "image/jpeg", jpeg(0)); });
        route("/dev2/dgtalkie.cgi", this::talk);
        route("/tssm/register.php", this::tunnelRegister);
        route("/tssmc.php", this::tunnelRelease);
    }

    public DeviceServer start() throws IOException {
        http.start();
        https.start();
        dcp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        running = true;
        Thread t = new Thread(this::dcpLoop, "DeviceServer-dcp");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        running = false;
        if (dcp != null) dcp.close();
        http.stop();
        https.stop(0);
    }

    public int port() {
        return http.port();
    }

    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** A self-signed key and certificate for 127.0.0.1, made once with the JDK's keytool. */
    private static synchronized SSLContext tls() throws IOException {
        if (tls != null) return tls;
        try {
            File store = File.createTempFile("standin-camera", ".p12");
            store.delete();
            store.deleteOnExit();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "camera", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                    "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                    "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
            keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
            if (keytool.waitFor() != 0) throw new IOException("keytool failed");
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (FileInputStream in = new FileInputStream(store)) {
                keys.load(in, "standin".toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, "standin".toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return tls = ctx;
        } catch (InterruptedException | java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** UDP port the DCP responder listens on (the app's DCP port setting). */
    public int dcpPort() {
        return dcp.getLocalPort();
    }

    public void route(String path, com.sun.net.httpserver.HttpHandler handler) {
        http.route(path, handler);
        https.createContext(path, handler);
    }

    /** The state of one CGI page, created empty on first use. */
    public Map<String, String> page(String path) {
        return pages.computeIfAbsent(path, p -> new ConcurrentHashMap<>());
    }

    /** Basic authentication against username/password; false (and 401 sent) when it fails. */
    public boolean authorized(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String want = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        if (password.isEmpty() || want.equals(auth)) {
            return true;
        }
        StandinServer.setExact(ex, "WWW-Authenticate", "Basic realm=\"camera\"");
        StandinServer.send(ex, 401, "text/plain", "");
        return false;
    }

    private void log(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        requests.add(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + (q == null ? "" : "?" + q));
    }

    /** Any page: the request's parameters are stored, then the page's state is answered as key=value lines. */
    private void cgi(HttpExchange ex) throws IOException {
        log(ex);
        String path = ex.getRequestURI().getPath();
        if (!pages.containsKey(path) && !path.endsWith(".cgi")) {
            StandinServer.send(ex, 404, "text/plain", "not found");
            return;
        }
        if (!path.equals("/common/info.cgi") && !authorized(ex)) return;    // the device info page is public
        Map<String, String> state = page(path);
        state.putAll(StandinServer.params(ex, StandinServer.body(ex)));
        String sep = path.equals("/GetMultimedia.cgi") ? "<br>" : "\r\n";
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : new LinkedHashMap<>(state).entrySet()) {
            sb.append(e.getKey()).append('=').append(e.getValue()).append(sep);
        }
        StandinServer.send(ex, 200, "text/plain", sb.toString());
    }

    /** One 320x240 JPEG whose shade follows the frame number. */
    public static byte[] jpeg(int frame) throws IOException {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color((frame * 16) % 256, 96, 160));
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    /** Multipart JPEG frames, each with a Content-Length header, ten a second until the client leaves. */
    private void video(HttpExchange ex) throws IOException {
        log(ex);
        if (!authorized(ex)) return;
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=--video boundary--");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (int frame = 0; running; frame++) {
                byte[] jpg = jpeg(frame);
                out.write(("--video boundary--\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpg.length
                        + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException gone) {
            // the client closed the stream
        }
    }

    /**
     * 8 kHz mono 16-bit PCM tone in real time, each chunk led by the 40-byte audio header the
     * player parses (magic 00 00 01 F6, sizes, sequence, time, format 0, channels, rate, bits).
     */
    private void audio(HttpExchange ex) throws IOException {
        log(ex);
        if (!authorized(ex)) return;
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            long n = 0;
            for (int seq = 0; running; seq++) {
                java.nio.ByteBuffer chunk = java.nio.ByteBuffer.allocate(40 + 1024).order(java.nio.ByteOrder.LITTLE_ENDIAN);
                chunk.put(new byte[] {0, 0, 1, (byte) 0xF6}).putInt(4, 40).putInt(8, 1024).putInt(12, seq)
                        .putInt(16, (int) (n / 8000)).putInt(20, (int) (n % 8000) * 125)
                        .putShort(28, (short) 0).putShort(30, (short) 1).putShort(32, (short) 8000).putShort(34, (short) 16);
                chunk.position(40);
                for (int i = 0; i < 512; i++, n++) {
                    chunk.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000.0)));
                }
                out.write(chunk.array());
                out.flush();
                Thread.sleep(64);
            }
        } catch (IOException | InterruptedException gone) {
            // the client closed the stream
        }
    }

    /** Two-way talk upload: counts the audio bytes the app sends (page state "received"). */
    private void talk(HttpExchange ex) throws IOException {
        log(ex);
        if (!authorized(ex)) return;
        long total = 0;
        byte[] buf = new byte[4096];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) {
            total += n;
            page("/dev2/dgtalkie.cgi").put("received", String.valueOf(
                    Long.parseLong(page("/dev2/dgtalkie.cgi").getOrDefault("received", "0")) + n));
        }
        StandinServer.send(ex, 200, "text/plain", "received=" + total + "\r\n");
    }

    /** G.711 u-law of one 16-bit PCM sample (other device pages stream u-law). */
    static byte ulaw(short pcm) {
        int sign = (pcm >> 8) & 0x80;
        int v = Math.min(Math.abs((int) pcm), 32635) + 132;
        int exp = 7;
        for (int mask = 0x4000; (v & mask) == 0 && exp > 0; mask >>= 1) exp--;
        int mant = (v >> (exp + 3)) & 0x0F;
        return (byte) ~(sign | (exp << 4) | mant);
    }

    /** Tunnel service: where this device is reached, for a known device id. */
    private void tunnelRegister(HttpExchange ex) throws IOException {
        log(ex);
        Map<String, String> p = StandinServer.params(ex, null);
        if (!String.valueOf(deviceId).equals(p.get("did"))) {
            StandinServer.send(ex, 404, "text/plain", "FAIL unknown device");
            return;
        }
        String port = String.valueOf(port());
        StandinServer.send(ex, 200, "text/plain", "mac=" + mac.replace(":", "") + "\nlocal=" + localAddress + "\nremote=" + remoteAddress + "\nports="
                + port + "," + port + "," + port + "," + port + "\nflags=0\ntunnel_flags=1\nservice_flags=1\nfirmware="
                + page("/common/info.cgi").get("version") + "\nsession=" + Integer.toHexString(p.hashCode()) + "\n"
                + (relayPorts.isEmpty() ? "" : "relay=" + relayPorts + "\n"));
    }

    /** Tunnel service: releases a session key. */
    private void tunnelRelease(HttpExchange ex) throws IOException {
        log(ex);
        Map<String, String> p = StandinServer.params(ex, null);
        StandinServer.send(ex, 200, "text/plain", p.containsKey("bid") ? "SUCCESS\n" : "FAIL missing bid\n");
    }

    // ---- DCP ----

    static String dcpEncode(String text) {
        String std = Base64.getEncoder().encodeToString((text.length() + "," + text).getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder sb = new StringBuilder();
        for (char c : std.toCharArray()) sb.append(c == '=' ? '$' : DCP_ALPHABET.charAt(STD_ALPHABET.indexOf(c)));
        return sb.toString();
    }

    static String dcpDecode(String wire) {
        StringBuilder sb = new StringBuilder();
        for (char c : wire.trim().toCharArray()) sb.append(c == '$' ? '=' : STD_ALPHABET.charAt(DCP_ALPHABET.indexOf(c)));
        String text = new String(Base64.getDecoder().decode(sb.toString()), StandardCharsets.ISO_8859_1);
        return text.substring(text.indexOf(',') + 1);
    }

    static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void dcpLoop() {
        byte[] buf = new byte[1500];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                dcp.receive(p);
                if (p.getLength() <= 14) continue;
                String text = dcpDecode(new String(buf, 14, p.getLength() - 14, StandardCharsets.ISO_8859_1));
                String reply = dcpAnswer(text);
                if (reply != null) {
                    byte[] body = dcpEncode(reply).getBytes(StandardCharsets.ISO_8859_1);
                    byte[] out = new byte[body.length + 14];
                    out[0] = (byte) (body.length >> 8);
                    out[1] = (byte) body.length;
                    System.arraycopy(buf, 8, out, 2, 6);       // to the asker
                    System.arraycopy(macBytes(mac), 0, out, 8, 6);
                    System.arraycopy(body, 0, out, 14, body.length);
                    dcp.send(new DatagramPacket(out, out.length, p.getAddress(), dcpReplyPort));
                }
            } catch (Exception e) {
                if (!running) return;
            }
        }
    }

    /** Answer to one DCP request ("class;K=V;..."), or null when it is not for this device. */
    public String dcpAnswer(String request) {
        Map<String, String> f = new LinkedHashMap<>();
        String[] parts = request.split(";");
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) f.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
        }
        String cls = parts[0];
        String to = f.getOrDefault("M", "");
        boolean broadcast = to.equalsIgnoreCase("FF:FF:FF:FF:FF:FF");
        if (!broadcast && !to.equalsIgnoreCase(mac)) return null;
        String head = ";M=" + mac + ";D=" + model;
        String ports = ";50=" + port() + ";51=" + httpsPort();
        if (cls.equals("1")) {
            String name = Base64.getEncoder().encodeToString(page("/common/info.cgi").get("name").getBytes(StandardCharsets.UTF_8));
            return "1" + head + ";V=2.0;G=" + (mydlinkNo.isEmpty() ? "0" : "1") + ";N=" + name + ";I=127.0.0.1;F="
                    + page("/common/info.cgi").get("version") + ports;
        }
        String x = f.get("X");
        if (x == null || !x.equalsIgnoreCase(md5(request.substring(0, request.lastIndexOf(";X=")) + password))) {
            return cls + head + ";R=0";
        }
        String value = URLDecoder.decode(f.getOrDefault("P", ""), StandardCharsets.UTF_8);
        switch (cls) {
            case "2":
                if (f.containsKey("G")) mydlinkNo = f.get("G").equals("1") && mydlinkNo.isEmpty() ? String.valueOf(deviceId) : mydlinkNo;
                return "2" + head + ";R=1;U=" + mydlinkNo + ";Y=" + cloudToken;
            case "3":
                return "3" + head + ";R=1;0=1;6=0;9=0;23=127.0.0.1" + ports;
            case "4":
                return "4" + head + ";R=1;L=" + page("/config/cloud.cgi").getOrDefault("url", "");
            case "7":
                password = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
                return "7" + head + ";R=1";
            case "8":
                page("/config/cloud.cgi").put("url", URLDecoder.decode(f.getOrDefault("U", ""), StandardCharsets.UTF_8));
                return "8" + head + ";R=1";
            default:
                return cls + head + ";R=1";
        }
    }

    static byte[] macBytes(String mac) {
        String[] hex = mac.split(":");
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) b[i] = (byte) Integer.parseInt(hex[i], 16);
        return b;
    }

    public static void main(String[] args) throws Exception {
        DeviceServer s = new DeviceServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
        System.out.println("device stand-in on " + s.http.baseUrl() + " and https://127.0.0.1:" + s.httpsPort() + ", DCP on udp 127.0.0.1:" + s.dcpPort());
    }
}
