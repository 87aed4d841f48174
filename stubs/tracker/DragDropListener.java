// Stand-in for the analytics library's event builder: it only collects the fields into a map.
package tracker;

import java.util.HashMap;
import java.util.Map;

public class DragDropListener {
    private final Map<String, String> map = new HashMap<>();

    public DragDropListener setCategory(String v) { map.put("category", v); return this; }
    public DragDropListener setAction(String v) { map.put("action", v); return this; }
    public DragDropListener setLabel(String v) { map.put("label", v); return this; }
    public DragDropListener setValue(long v) { map.put("value", String.valueOf(v)); return this; }
    public Map<String, String> build() { return map; }
}
