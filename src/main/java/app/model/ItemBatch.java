/*
 * Groups a typed list of items under a batch id; the list starts as a new empty ArrayList and the
 * id as empty, and setItems stores the caller's list itself.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class ItemBatch<T> {
    List<T> items;
    String batchId;

    public ItemBatch() {
        this.items = new ArrayList();
        this.batchId = "";
    }

    // getters/setters
    public List<T> getItems() { return items; }
    public String getBatchId() { return batchId; }
    public void setItems(List<T> items) { this.items = items; }
    public void setBatchId(String batchId) { this.batchId = batchId; }
}
