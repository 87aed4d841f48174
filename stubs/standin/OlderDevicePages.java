/*
 * Stand-in pages (not part of the app) that the older line reads from the device stand-in: the
 * stream profile list (/config/stream_info.cgi, in the order the app parses it) and the ACAS u-law
 * audio stream (/av2/ACAS-ULAW.cgi, /audio/ACAS-ULAW.cgi): 40-byte headers, each followed by a
 * block of 8 kHz u-law samples of a tone.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class OlderDevicePages {
    private final DeviceServer device;
    /** Audio blocks sent so far. */
    public volatile int audioBlocks;

    private OlderDevicePages(DeviceServer device) {
        this.device = device;
    }

    public static OlderDevicePages install(DeviceServer device) {
        OlderDevicePages p = new OlderDevicePages(device);
        device.route("/config/stream_info.cgi", p::streamInfo);
        device.route("/av2/ACAS-ULAW.cgi", p::audio);
        device.route("/audio/ACAS-ULAW.cgi", p::audio);
        return p;
    }

    private void streamInfo(HttpExchange ex) throws IOException {
        device.requests.add("GET " + ex.getRequestURI());
        if (!device.authorized(ex)) return;
        StandinServer.send(ex, 200, "text/plain", "vprofilenum=1\r\nvprofile1=MJPEG\r\nvprofileurl1=/video/mjpg.cgi\r\nvprofileres1=320x240\r\n");
    }

    private void audio(HttpExchange ex) throws IOException {
        device.requests.add("GET " + ex.getRequestURI());
        if (!device.authorized(ex)) return;
        ex.getResponseHeaders().set("Content-Type", "audio/ACAS");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] block = new byte[1024];
            for (long n = 0, seq = 0; ; seq++) {
                for (int i = 0; i < block.length; i++, n++) {
                    block[i] = DeviceServer.ulaw((short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000.0)));
                }
                ByteBuffer h = ByteBuffer.allocate(40).order(ByteOrder.LITTLE_ENDIAN);
                h.putInt(0, 0xF6010000).putInt(4, 40).putInt(8, block.length).putInt(12, (int) seq)
                        .putInt(16, (int) (n / 8000)).putInt(20, (int) (n % 8000 * 125))
                        .putShort(28, (short) 1).putShort(30, (short) 1).putShort(32, (short) 8000).putShort(34, (short) 16);
                out.write(h.array());
                out.write(block);
                out.flush();
                audioBlocks++;
                Thread.sleep(128);
            }
        } catch (IOException | InterruptedException gone) {
            // the client closed the stream
        }
    }
}
