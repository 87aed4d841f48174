package app.model;

import java.util.ArrayList;
import java.util.List;

/** The timeline of a device: whether recording is on and its event ranges. */
public class ScheduleBoard {
    boolean active;
    List<EntryList> sessions = new ArrayList<>();

    public boolean isActive() { return active; }
    public List getSessions() { return sessions; }
}
