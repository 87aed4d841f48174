package app.model;

import java.util.ArrayList;
import java.util.List;

/** A range of events of a device. */
public class EntryList {
    List<Long> entries = new ArrayList<>();

    public List<Long> getEntries() { return entries; }
}
