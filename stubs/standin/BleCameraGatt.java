/* Stand-in (not part of the app): the GATT service D001 of a Bluetooth camera, worked out from app.ble's parser and device class. */
package standin;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The camera's side of service D001, in memory. read(uuid) gives the value the camera shows for a
 * characteristic; write(uuid, value) takes a command and answers with a GATT status (0 = success).
 * A001 challenge and unlock, A100 router list (sent in parts), A101 Wi-Fi settings, A102 connect,
 * A103 Wi-Fi state, A104 IP, A200 device info, A300/A301/A304 register flag, mydlink info, bind status.
 * Everything but A001 and A200 needs the unlock first.
 */
public class BleCameraGatt {
    public static final int OK = 0, NOT_PERMITTED = 2, AUTH_FAILED = 5;
    /** Routers in reach: SSID to key ("" for an open one). */
    public final Map<String, String> routers = new LinkedHashMap<>();
    public final String name, pin, mac, hardware, firmware;
    public String ip = "192.168.0.120";
    public int apsPerPart = 2;
    /** Run once the camera has joined a router with the right key (the device's LAN presence). */
    public Runnable onJoined;
    public final List<String> commands = new ArrayList<>();

    private final String challenge = Long.toHexString(System.nanoTime());
    private boolean unlocked;
    private Map<String, String> wifi = new LinkedHashMap<>();
    private boolean joined;
    private int part;

    public BleCameraGatt(String name, String pin, String mac, String hardware, String firmware) {
        this.name = name;
        this.pin = pin;
        this.mac = mac;
        this.hardware = hardware;
        this.firmware = firmware;
    }

    public boolean isUnlocked() { return unlocked; }
    public boolean isJoined() { return joined; }
    public Map<String, String> wifiSettings() { return wifi; }

    /** null when the characteristic may not be read now. */
    public synchronized byte[] read(String uuid) {
        String v;
        if (uuid.equals("A001")) v = "C=" + enc(challenge);
        else if (uuid.equals("A200")) v = "N=" + enc(name) + ";P=" + (unlocked ? 1 : 0) + ";T=" + System.currentTimeMillis() / 1000
                + ";Z=0;F=" + enc(firmware) + ";H=" + enc(hardware) + ";M=" + enc(mac) + ";V=" + enc("2.0");
        else if (!unlocked) return null;
        else if (uuid.equals("A100")) v = apListPart();
        else if (uuid.equals("A101")) v = "I=" + enc(get("I")) + ";M=" + get("M") + ";S=" + get("S") + ";E=" + get("E") + ";K=" + enc(get("K"));
        else if (uuid.equals("A103")) v = "S=" + (joined ? 1 : 0);
        else if (uuid.equals("A104")) v = joined ? "I=" + ip + ";N=255.255.255.0;G=192.168.0.1;D=192.168.0.1" : "I=;N=;G=;D=";
        else if (uuid.equals("A300")) v = "G=" + (joined ? "1" : "0");
        else if (uuid.equals("A301")) v = "N=" + enc(name) + ";T=" + enc(Integer.toHexString(challenge.hashCode())) + ";U=" + enc(mac);
        else if (uuid.equals("A304")) v = "E=" + (joined ? 1 : 0) + ";S=" + (joined ? 11 : 0);
        else return null;
        return v.getBytes(StandardCharsets.UTF_8);
    }

    public synchronized int write(String uuid, byte[] value) {
        String text = new String(value, StandardCharsets.UTF_8);
        Map<String, String> f = fields(text);
        commands.add(uuid + " " + (uuid.equals("A101") ? text.replaceAll("K=[^;]*", "K=***") : text));
        if (uuid.equals("A001")) {
            boolean keyOk = unlockKey().equals(f.get("K"));
            if (!keyOk) return AUTH_FAILED;
            unlocked = "0".equals(f.get("M"));
            part = 0;
            return OK;
        }
        if (!unlocked) return NOT_PERMITTED;
        if (uuid.equals("A101")) {
            wifi = f;
            return OK;
        }
        if (uuid.equals("A102") && "1".equals(f.get("C"))) {
            String key = routers.get(get("I"));
            joined = key != null && key.equals(get("K"));
            if (joined && onJoined != null) onJoined.run();
            return OK;
        }
        return NOT_PERMITTED;
    }

    /** The first 16 Base64 characters of the MD5 hex digest over name, PIN and challenge. */
    public String unlockKey() {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest((name + pin + challenge).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : d) hex.append(String.format("%02x", b));
            return Base64.getEncoder().encodeToString(hex.toString().getBytes(StandardCharsets.US_ASCII)).substring(0, 16);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "N=total;P=part;" then the part's entries; the part after the last starts again at 1. */
    private String apListPart() {
        List<String> entries = new ArrayList<>();
        for (Map.Entry<String, String> r : routers.entrySet())
            entries.add("L=I=" + enc(r.getKey()) + ",M=11bgn,C=6,S=" + (r.getValue().isEmpty() ? "NONE" : "WPA2PSK")
                    + ",E=" + (r.getValue().isEmpty() ? "NONE" : "AES") + ",P=80");
        int total = Math.max(1, (entries.size() + apsPerPart - 1) / apsPerPart);
        part = part % total + 1;
        List<String> mine = entries.subList(Math.min(entries.size(), (part - 1) * apsPerPart), Math.min(entries.size(), part * apsPerPart));
        return "N=" + total + ";P=" + part + ";" + String.join("&", mine) + "&";
    }

    private String get(String k) {
        String v = wifi.get(k);
        return v == null ? "" : v;
    }

    private static Map<String, String> fields(String text) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String kv : text.split(";")) {
            int eq = kv.indexOf('=');
            if (eq > 0) out.put(kv.substring(0, eq), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
