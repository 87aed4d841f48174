package app.model;

import java.util.ArrayList;
import java.util.List;

/** A clip of the account. */
public class TaskItem {
    String icon = "";
    String title = "";
    String category = "";
    int color;
    int count;
    long timestamp;
    int duration;
    boolean enabled = true;
    List<Long> items = new ArrayList<>();

    public String getIcon() { return icon; }
    public String getTitle() { return title; }
    public String getCategory() { return category; }
    public int getColor() { return color; }
    public int getCount() { return count; }
    public long getTimestamp() { return timestamp; }
    public int getDuration() { return duration; }
    public boolean isEnabled() { return enabled; }
    public List getItems() { return items; }
}
