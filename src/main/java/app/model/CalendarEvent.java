package app.model;

/** A storyboard entry: title, snapshot location and period. */
public class CalendarEvent {
    String title = "";
    String location = "";
    long startMillis;
    long endMillis;

    public String getTitle() { return title; }
    public String getLocation() { return location; }
    public long getStartMillis() { return startMillis; }
    public long getEndMillis() { return endMillis; }
}
