/*
 * Stand-in camera pages (not part of the app) for the oldest viewer (com.drarano.mydlink.ui): an old
 * DCS-93x camera on its own StandinServer, since DeviceServer's pages of the same paths ask for a
 * sign-in on /common/info.cgi and frame their parts another way. /common/info.cgi (model and MAC, no
 * sign-in) and the MJPEG stream /video/mjpg.cgi
 * (basic auth admin/password): each part is a boundary line, "Content-Length", "Content-Type: image/jpeg",
 * a blank line and the picture, with nothing after the picture.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.ImageIO;

public class V1DevicePages {
    public volatile String model = "DCS-932L";
    public volatile String mac;
    public volatile String password;
    public volatile int frameDelayMs = 100;
    public final AtomicInteger framesSent = new AtomicInteger();

    public static V1DevicePages install(StandinServer s, String mac, String password) {
        V1DevicePages p = new V1DevicePages();
        p.mac = mac;
        p.password = password;
        s.route("/common/info.cgi", p::info);
        s.route("/video/mjpg.cgi", p::mjpg);
        return p;
    }

    private void info(HttpExchange ex) throws IOException {
        StringBuilder colons = new StringBuilder();
        for (int i = 0; i < mac.length(); i += 2) {
            colons.append(i == 0 ? "" : ":").append(mac, i, i + 2);
        }
        StandinServer.send(ex, 200, "text/plain", "model=" + model + "\nmacaddr=" + colons + "\nname=" + model + "\n");
    }

    private void mjpg(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(("admin:" + password).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(auth)) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"" + model + "\"");
            StandinServer.send(ex, 401, "text/plain", "");
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "multipart/x-mixed-replace;boundary=--video boundary--");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            while (true) {
                byte[] jpeg = frame(framesSent.get());
                ByteArrayOutputStream part = new ByteArrayOutputStream();
                part.write(("--video boundary--\r\nContent-Length: " + jpeg.length + "\r\nContent-Type: image/jpeg\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                part.write(jpeg);
                out.write(part.toByteArray());
                out.flush();
                framesSent.incrementAndGet();
                Thread.sleep(frameDelayMs);
            }
        } catch (IOException | InterruptedException e) {
            // the viewer closed the stream
        }
    }

    /** A 160x120 picture whose shade moves with the frame number. */
    static byte[] frame(int n) throws IOException {
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(40, 80 + (n * 7) % 120, 120));
        g.fillRect(0, 0, 160, 120);
        g.setColor(Color.WHITE);
        g.fillRect((n * 4) % 140, 50, 20, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }
}
