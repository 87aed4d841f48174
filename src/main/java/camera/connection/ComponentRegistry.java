package camera.connection;

import app.camera.CameraCommands;

import java.util.HashMap;
import java.util.Map;

/**
 * Process-wide map from key to CameraCommands.
 */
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

    public void register(String key, CameraCommands component) {
        // Registering an existing key replaces the earlier component.
        map.put(key, component);
    }

    public CameraCommands get(String key) {
        // Returns null for a key that is not registered.
        return (CameraCommands) map.get(key);
    }

    public void unregister(String key) {
        CameraCommands component = (CameraCommands) map.remove(key);
    }
}
