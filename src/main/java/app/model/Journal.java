package app.model;

import java.util.ArrayList;
import java.util.List;

/** A camera's storyboard for a time range: its sprite sheets, one CalendarEvent each. */
public class Journal {
    private List entries = new ArrayList();

    public List getEntries() { return entries; }
    public void setEntries(List entries) { this.entries = entries; }
}
