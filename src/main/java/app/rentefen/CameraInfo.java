/*
 * Mutable holder for one camera's identity, stream settings and status, filled through setters and
 * read back by NuspClient and the result listeners. The constructor sets the defaults: counters
 * and codes start at 0, statusCode at -1, the ratio at 1.0 and both coordinates at the text "0.0".
 * Private fields that have a getter but no setter keep their constructor value, or null, for the
 * object's whole life.
 */
package app.rentefen;

import app.device.Device;
import app.device.DeviceModel;

public class CameraInfo {
    private Integer channel;
    private boolean online;
    private String title;
    private int frameRate;
    private int height;
    private int width;
    private int index;
    private String response;
    private String address;
    private String name;
    private String vendor;
    private String model;
    /**
     * Boxed, so it stays null until setChannelId is called; NuspClient puts this value into the
     * stream URL for describe, setup and play.
     */
    private Integer channelId;
    private String streamName;
    private String playUrl;
    /**
     * NuspClient places this value after "live#" in the URLs for queryOnlineState, sendPtzCommand
     * and teardown.
     */
    private int retryCount;
    private int mode;
    private Device.DeviceType streamHandler;
    private int sequence;
    private int errorCode;
    /**
     * Starts at -1 rather than 0 until setStatusCode is called.
     */
    private int statusCode;
    private String latitude;
    private String longitude;
    private String description;
    private double ratio;
    private DeviceModel config;
    /**
     * Public and created in the constructor, so getRequest returns a non-null value unless code
     * outside the class reassigns the field.
     */
    public Device.CameraCapability request;
    private Device.ConnectionState player;


    public CameraInfo() {
        this.retryCount = 0;
        this.mode = 0;
        this.sequence = 0;
        this.errorCode = 0;
        this.statusCode = -1;
        this.channel = 0;
        this.ratio = 1.0;
        this.latitude = "0.0";
        this.longitude = "0.0";
        this.description = "";
        // CameraCapability is an inner class of Device, so a new Device instance is made here to
        // be its enclosing instance.
        this.request = new Device().new CameraCapability();
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setStreamHandler(Device.DeviceType streamHandler) {
        this.streamHandler = streamHandler;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setVendor(String vendor) {
        this.vendor = vendor;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setChannelId(Integer channelId) {
        this.channelId = channelId;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public Device.ConnectionState getPlayer() {
        return this.player;
    }

    public int getSequence() {
        return this.sequence;
    }

    public Device.CameraCapability getRequest() {
        return this.request;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    public int getMode() {
        return this.mode;
    }

    public String getStreamName() {
        return this.streamName;
    }

    public String getPlayUrl() {
        return this.playUrl;
    }

    public Device.DeviceType getStreamHandler() {
        return this.streamHandler;
    }

    public String getLatitude() {
        return this.latitude;
    }

    public int getStatusCode() {
        return this.statusCode;
    }

    public String getAddress() {
        return this.address;
    }

    public String getLongitude() {
        return this.longitude;
    }

    public String getVendor() {
        return this.vendor;
    }

    public String getName() {
        return this.name;
    }

    public Integer getChannelId() {
        return this.channelId;
    }

    public boolean isOnline() {
        return this.online;
    }

    public int getErrorCode() {
        return this.errorCode;
    }

    public int getHeight() {
        return this.height;
    }

    public String getDescription() {
        return this.description;
    }

    public int getFrameRate() {
        return this.frameRate;
    }

    public String getModel() {
        return this.model;
    }

    public String getTitle() {
        return this.title;
    }

    public int getIndex() {
        return this.index;
    }

    public String getResponse() {
        return this.response;
    }

    public int getWidth() {
        return this.width;
    }

    public double getRatio() {
        return this.ratio;
    }

    public DeviceModel getConfig() {
        return this.config;
    }
}
