package dcp;

import app.net.Decoder;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class DcpUtils {
    /** A device from a class-1 announcement (M mac, D model, V agent version, G registered, N name, I ip, F firmware). */
    public static DcpDevice toDeviceInfo(DcpMessage m) {
        DcpDevice d = new DcpDevice();
        d.setAccount(m.getParam("M"));
        d.setModel(m.getParam("D"));
        d.setVersion(m.getParam("V"));
        d.setRegistered("1".equals(m.getParam("G")));
        d.setName(m.getParam("N").isEmpty() ? "" : new String(Decoder.decode(m.getParam("N")), StandardCharsets.UTF_8));
        d.setIp(m.getParam("I"));
        d.setFirmwareVersion(m.getParam("F"));
        d.setHttpPort(m.getParam("50").isEmpty() ? 80 : Integer.parseInt(m.getParam("50")));
        d.setHttpsPort(m.getParam("51").isEmpty() ? 443 : Integer.parseInt(m.getParam("51")));
        d.setMydlinkNo(m.getParam("U"));
        return d;
    }

    /** URL-encodes each field value after the class so values cannot break the ";K=V" framing. */
    public static String encodeFields(String dcp) {
        String[] parts = dcp.split(";");
        StringBuilder sb = new StringBuilder(parts[0]);
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            String value = parts[i].substring(eq + 1);
            // The header fields (M the MAC, D the model) stay as they are: sender and device read them raw.
            boolean header = parts[i].startsWith("M=") || parts[i].startsWith("D=");
            sb.append(';').append(parts[i], 0, eq + 1)
                    .append(header ? value : URLEncoder.encode(value, StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    public static String md5(String s) {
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

    static byte[] macBytes(String mac) {
        byte[] b = new byte[6];
        String[] hex = mac.split(":");
        for (int i = 0; i < 6 && i < hex.length; i++) {
            b[i] = (byte) Integer.parseInt(hex[i], 16);
        }
        return b;
    }

    static String macString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            sb.append(i == 0 ? "" : ":").append(String.format("%02X", b[i] & 0xff));
        }
        return sb.toString();
    }
}
