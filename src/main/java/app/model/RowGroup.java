package app.model;

import java.util.ArrayList;
import java.util.List;

/** Clips of a device and whether cloud recording is active for it. */
public class RowGroup {
    boolean active;
    List<TaskItem> rows = new ArrayList<>();

    public boolean isActive() { return active; }
    public List<TaskItem> getRows() { return rows; }
}
