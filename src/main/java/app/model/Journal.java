package app.model;

import java.util.ArrayList;
import java.util.List;

/** The storyboard of a device: its snapshot entries. */
public class Journal {
    List<CalendarEvent> entries = new ArrayList<>();

    public List<CalendarEvent> getEntries() { return entries; }
}
