// Stand-in for the analytics library's tracker; events are dropped.
package tracker;

import java.util.Map;

public class MultiviewListenerHolder {
    public void send(Map<String, String> params) {}
}
