package app.cloud;

import java.util.HashMap;
import java.util.Map;

/** The NVR pages' shared selection ("CloudNvrData"): the chosen device and saved page states. */
public class CloudNvrData2 {
    private String mydlinkId = "";
    private final Map<String, Object> values = new HashMap<>();

    public String getMydlinkId() { return mydlinkId; }
    public void setMydlinkId(String mydlinkId) { this.mydlinkId = mydlinkId; }
    public Object get(String key) { return values.get(key); }
    public void put(String key, Object value) { values.put(key, value); }
}
