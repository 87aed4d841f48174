/*
 * Lazily created singleton map from a string key to a PlayerController. Lookups return null for
 * unknown keys, and registering the same key replaces the earlier controller.
 */
package camera.connection;

import java.util.HashMap;
import java.util.Map;

public class PlayerRegistry {
    private static PlayerRegistry instance = null;
    private Map map = new HashMap();

    private PlayerRegistry() {
    }

    public static PlayerRegistry getInstance() {
        if (instance == null) {
            instance = new PlayerRegistry();
        }
        return instance;
    }

    public void register(String key, PlayerController component) {
        this.map.put(key, component);
    }

    public PlayerController get(String key) {
        return (PlayerController) this.map.get(key);
    }

    public void unregister(String key) {
        PlayerController component = (PlayerController) this.map.remove(key);
    }
}
