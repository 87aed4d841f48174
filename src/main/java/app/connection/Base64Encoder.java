package app.connection;

import app.net.Base64Codec;

/** Standard Base64 (HTTP Basic authentication headers). */
public class Base64Encoder {
    public static String encode(String text) {
        return new Base64Codec(null, '=').encode(text);
    }
}
