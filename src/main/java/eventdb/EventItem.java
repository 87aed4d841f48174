/*
 * Holds one stored event: the mydlinkId, a SessionRecord carrying the fields that EventDatabase
 * writes to its columns, and the thumbnail and local file paths.
 */
package eventdb;

import app.model.SessionRecord;

/**
 * Data structure for an entry in the event list
 */


public class EventItem {

    String mydlinkId;
    /**
     * Created in the constructor, so it is non-null until setDeviceInfo replaces it; EventDatabase
     * rejects events whose record is null.
     */
    SessionRecord deviceInfo;
    String localPath = "";

    String thumbnail = "";
    boolean valid = false;
    public static String noPath = "NOPATH";

    public EventItem() {
        deviceInfo = new SessionRecord();
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public boolean isValid() {
        return valid;
    }

    public String getMydlinkId() {
        return mydlinkId;
    }

    public SessionRecord getDeviceInfo() {
        return deviceInfo;
    }

    public void setLocalPath(String path) {
        localPath = path;
    }

    public void setThumbnail(String path) {
        thumbnail = path;
    }

    public void setValid(boolean value) {
        valid = value;
    }

    public void setMydlinkId(String mydlinkId) {
        this.mydlinkId = mydlinkId;
    }

    public void setDeviceInfo(SessionRecord deviceInfo) {
        this.deviceInfo = deviceInfo;
    }
}
