/*
 * Records one session event: the user, screen and event names, a start time and a retry count. The
 * names start empty while startTime and retryCount keep Java's default of 0, so a startTime of 0
 * means the time was not set unless a caller stored 0.
 */
package app.model;

public class SessionRecord {
    int retryCount;
    long startTime;
    String screenName;
    String eventName;
    String userId;

    public SessionRecord() {
        this.screenName = "";
        this.eventName = "";
        this.userId = "";
    }

    // getters/setters
    public int getRetryCount() { return retryCount; }
    public String getEventName() { return eventName; }
    public String getUserId() { return userId; }
    public String getScreenName() { return screenName; }
    public long getStartTime() { return startTime; }

    public void setRetryCount(int retryCount) { this.retryCount = retryCount; }
    public void setEventName(String eventName) { this.eventName = eventName; }
    public void setUserId(String userId) { this.userId = userId; }
    public void setScreenName(String screenName) { this.screenName = screenName; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
}
