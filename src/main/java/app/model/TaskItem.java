/*
 * Read-only clip record. enabled starts true, state, count, timestamp and duration start at 0, and
 * the strings start empty.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

/** A clip of the account. */
public class TaskItem {
    String icon = "";
    String title = "";
    String category = "";
    /** -1 locked, 0 being made, 1 ready. */
    int state;
    String stream = "";
    int count;
    long timestamp;
    int duration;
    boolean enabled = true;
    /**
     * Boxed Long values, starting as an empty list.
     */
    List<Long> items = new ArrayList<>();

    public String getIcon() { return icon; }
    public String getTitle() { return title; }
    public String getCategory() { return category; }
    /**
     * Despite its name this returns the state field, so callers read the clip's readiness through
     * getColor.
     */
    public int getColor() { return state; }
    public String getStream() { return stream; }
    public int getCount() { return count; }
    public long getTimestamp() { return timestamp; }
    public int getDuration() { return duration; }
    public boolean isEnabled() { return enabled; }
    /**
     * Raw List view of items, so callers must cast each element to Long.
     */
    public List getItems() { return items; }
}
