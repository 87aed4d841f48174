/*
 * Holds one timeline span for a mydlinkId as start and end stamps, which EventDatabase stores only
 * when both are positive and the end follows the start.
 */
package eventdb;

public class TimelineItem {
    /* mydlink id */
    String mydlinkId = "";

    /* time details */
    String startTimeString = "";
    String endTimeString = "";
    long startTime = 0;
    long endTime = 0;


    public TimelineItem() {

    }

    public long getEndTime() { return endTime;}

    public String getMydlinkId() {
        return mydlinkId;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * Each stamp setter also refreshes its text copy, keeping the string and long fields in step.
     */
    public void setEndTime(long datetime) {
        endTime = datetime;

        try {
            endTimeString = String.valueOf(datetime);
        } catch (Exception e) {
        }
    }

    public void setMydlinkId(String mydlinkId) {
        this.mydlinkId = mydlinkId;
    }

    public void setStartTime(long datetime) {
        startTime = datetime;

        try {
            startTimeString = String.valueOf(datetime);
        } catch (Exception e) {
        }
    }
}
