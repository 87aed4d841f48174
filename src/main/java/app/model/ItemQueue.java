/*
 * Queues batches of Telemetry items in a list that starts empty; the raw getter and setter drop
 * the element type, so callers get no type check.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class ItemQueue {
    List<ItemBatch<Telemetry>> pending;

    public ItemQueue() {
        this.pending = new ArrayList();
    }

    // getters/setters
    public List getPending() { return pending; }
    public void setPending(List pending) { this.pending = pending; }
}
