package app.net;

import java.nio.charset.StandardCharsets;

/** Standard Base64 of DCP fields (device names, passwords). */
public class Decoder {
    public static byte[] decode(String text) {
        return new Base64Codec(null, '=').decode(text).getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String encode(String text) {
        return text == null ? "" : new Base64Codec(null, '=').encode(text);
    }
}
