package app.device;

/** A device whose Wi-Fi change (latency check) the app follows, by mydlink number. */
public class LatDevice {
    private int mydlinkNo;
    private String mac = "";
    private String model = "";
    private String name = "";

    /** The mydlink number, which is also the device id. */
    public int getMydlinkNo() { return mydlinkNo; }
    public int getMydlinkId() { return mydlinkNo; }
    public int getDeviceId() { return mydlinkNo; }
    public void setMydlinkId(Integer id) { mydlinkNo = id; }
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
}
