/*
 * Keeps byte and event totals, a paused flag and a raw pending list, all zeroed, false or empty at
 * creation and changed through setters that replace them whole.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

public class Counters {
    long byteCount;
    long eventCount;
    boolean paused;
    List pending;

    public Counters() {
        this.byteCount = 0L;
        this.eventCount = 0L;
        this.paused = false;
        this.pending = new ArrayList();
    }

    // setters
    public void setEventCount(long eventCount) { this.eventCount = eventCount; }
    public void setPending(List pending) { this.pending = pending; }
    public void setPaused(boolean paused) { this.paused = paused; }
    public void setByteCount(long byteCount) { this.byteCount = byteCount; }
}
