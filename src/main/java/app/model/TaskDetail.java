/*
 * Holds one device's description as plain fields, read through getters, and only name and label
 * have setters. Several getters are aliases: six id-style getters all read the name field, and
 * both setId and setName write it, so one write changes what all six return. The feature codes are
 * likewise returned by two getters.
 */
package app.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A device of the account as the cloud describes it (device-info answer): ids, names, ports, firmware and feature codes. */
public class TaskDetail {
    /**
     * The single backing field for every id getter below; the class has no separate id or mydlink
     * number field.
     */
    String name = "";
    String nickname = "";
    String deviceName = "";
    String model = "";
    String serialNumber = "";
    String password = "";
    String host = "";
    String address = "";
    /**
     * Ports are kept as strings and default to "80" and "443" when nothing else is assigned.
     */
    String port = "80";
    String securePort = "443";
    String version = "";
    String hardwareVersion = "";
    String author = "";
    String caption = "";
    String category = "";
    String icon = "";
    String label = "";
    String summary = "";
    /**
     * description and color default to the string "0", not to empty like the other strings.
     */
    String description = "0";
    String note = "";
    String footer = "";
    String color = "0";
    /**
     * active and visible start true, while starred starts false.
     */
    boolean active = true;
    boolean starred;
    boolean visible = true;
    long startedAt;
    long duration;
    /**
     * Boxed Integer codes. getItems and getFeatures return this same list object, so a change made
     * through either one shows in both.
     */
    List<Integer> features = new ArrayList<>();
    /**
     * A separate list from features, starting empty.
     */
    List<Integer> supportedTypes = new ArrayList<>();

    public String getName() { return name; }
    public String getMydlinkNo() { return name; }
    public String getMydlinkId() { return name; }
    public String getMyDlinkNo() { return name; }
    public String getDeviceId() { return name; }
    public String getId() { return name; }
    /**
     * Same effect as setName: both overwrite the value that every id getter returns.
     */
    public void setId(String id) { this.name = id; }
    public void setName(String name) { this.name = name; }
    public void setLabel(String label) { this.label = label; }
    public String getNickname() { return nickname; }
    public String getDeviceName() { return deviceName; }
    public String getModel() { return model; }
    public String getSerialNumber() { return serialNumber; }
    public String getPassword() { return password; }
    public String getHost() { return host; }
    public String getAddress() { return address; }
    public String getPort() { return port; }
    public String getSecurePort() { return securePort; }
    public String getVersion() { return version; }
    public String getHardwareVersion() { return hardwareVersion; }
    public String getAuthor() { return author; }
    public String getCaption() { return caption; }
    public String getCategory() { return category; }
    public String getIcon() { return icon; }
    public String getLabel() { return label; }
    public String getSummary() { return summary; }
    public String getDescription() { return description; }
    public String getNote() { return note; }
    public String getFooter() { return footer; }
    public String getColor() { return color; }
    /**
     * Uses the get prefix rather than is, unlike isStarred and isVisible.
     */
    public boolean getActive() { return active; }
    public boolean isStarred() { return starred; }
    public boolean isVisible() { return visible; }
    public long getStartedAt() { return startedAt; }
    public long getDuration() { return duration; }
    /** The feature codes under the name the device lists read (LocalDeviceFragment reads getFeatures for the same codes). */
    public List<Integer> getItems() { return features; }
    public List<Integer> getFeatures() { return features; }
    public List<Integer> getSupportedTypes() { return supportedTypes; }
}
