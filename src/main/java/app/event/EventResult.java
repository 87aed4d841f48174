package app.event;

/** The outcome of one device's event query: which device it was for. */
public class EventResult {
    public String mydlinkId;
}
