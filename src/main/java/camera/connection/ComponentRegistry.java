/*
 * Lazily created singleton map from a key to a CameraCommands component. Keys are stored as
 * String.valueOf(key), so the integer 5 and "5" reach the same entry and a null key becomes
 * "null".
 */
package camera.connection;

import app.camera.CameraCommands;

import java.util.HashMap;
import java.util.Map;

public class ComponentRegistry {
    private static ComponentRegistry instance = null;
    private Map map = new HashMap();

    private ComponentRegistry() {
    }

    public static ComponentRegistry getInstance() {
        if (instance == null) {
            instance = new ComponentRegistry();
        }
        return instance;
    }

    public void register(Object key, CameraCommands component) {
        // Registering an existing key replaces the earlier component.
        map.put(String.valueOf(key), component);
    }

    public CameraCommands get(Object key) {
        return (CameraCommands) map.get(String.valueOf(key));
    }

    public void unregister(Object key) {
        CameraCommands component = (CameraCommands) map.remove(String.valueOf(key));
    }
}
