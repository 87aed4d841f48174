package dcp;

import app.net.Base64Codec;

import java.util.LinkedHashMap;
import java.util.Map;

/** One DCP message "class;K=V;...", carried as "length,text" in the DCP base64 alphabet. */
public class DcpMessage {
    private static final Base64Codec WIRE = new Base64Codec("qazwersdfxcvbgtyhnmjklpoiu5647382910+/POIKLMJUYTGHNBVFREWSDCXZAQ", '$');
    private final String type;
    private final String rawText;
    private final Map<String, String> params = new LinkedHashMap<>();

    private DcpMessage(String text) {
        rawText = text;
        String[] parts = text.split(";");
        type = parts[0];
        for (int i = 1; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            if (eq > 0) {
                params.put(parts[i].substring(0, eq), parts[i].substring(eq + 1));
            }
        }
    }

    /** A received wire string, or null when it is no DCP message. */
    public static DcpMessage parse(String wire) {
        String text = wire == null || wire.isEmpty() ? null : WIRE.decode(wire);
        if (text == null || text.indexOf(',') < 0) {
            return null;
        }
        text = text.substring(text.indexOf(',') + 1);
        return text.indexOf(';') < 0 ? null : new DcpMessage(text);
    }

    /** The wire form of a "length,text" command. */
    public static String encode(String packet) {
        return WIRE.encode(packet);
    }

    public String getType() {
        return type;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /** The value of a field, "" when absent. */
    public String getParam(String key) {
        String v = params.get(key);
        return v == null ? "" : v;
    }

    public String getRawText() {
        return rawText;
    }
}
