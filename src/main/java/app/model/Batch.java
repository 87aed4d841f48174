/*
 * Names a batch and holds a raw list of entries that starts empty; both are replaced whole through
 * setters.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class Batch {
    String batchName;
    List entries;

    public Batch() {
        this.batchName = "";
        this.entries = new ArrayList();
    }

    public void setEntries(List entries) { this.entries = entries; }
    public void setBatchName(String batchName) { this.batchName = batchName; }
}
