package app.openapi;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** MD5 as lower-case hex (HTTP digest authentication). */
public class Digest {
    public static String hash(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
