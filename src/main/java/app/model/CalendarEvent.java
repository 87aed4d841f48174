package app.model;

/**
 * One storyboard sprite sheet: its image URL (title), its grid as "columns,rows,tile width,tile
 * height,seconds per tile" (location) and the time range it covers.
 */
public class CalendarEvent {
    private String title = "";
    private String location = "";
    private long startMillis;
    private long endMillis;

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public long getStartMillis() { return startMillis; }
    public void setStartMillis(long startMillis) { this.startMillis = startMillis; }
    public long getEndMillis() { return endMillis; }
    public void setEndMillis(long endMillis) { this.endMillis = endMillis; }
}
