/*
 * Holds one device's upgrade tracking as plain fields: status starts at STATUS_PENDING and callers
 * set it to the other STATUS_ codes, while state and progress are stored as given.
 */
package app.device;

/** A device whose firmware upgrade the app follows: its mydlink number, progress and state. */
public class FwDevice {
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_UPGRADING = 1;
    public static final int STATUS_STALLED = 2;
    public static final int STATUS_COMPLETE = 3;
    public static final int STATUS_FAILED = 4;
    public static final int STATE_STEP_TWO = 2;
    public static final int STATE_STEP_THREE = 3;
    /**
     * STATE_ codes go in state and STATUS_ codes go in status; the two sets overlap in number, so
     * 2 means a different thing in each field.
     */
    public static final int STATE_FAILED = -1;

    private int mydlinkNo;
    private String mac = "";
    private String model = "";
    private String name = "";
    private int progress;
    /**
     * Starts at 0, which matches no STATE_ constant.
     */
    private int state;
    private int status = STATUS_PENDING;

    /** The mydlink number, which is also the device id. */
    public int getMydlinkNo() { return mydlinkNo; }
    public int getMydlinkId() { return mydlinkNo; }
    public int getDeviceId() { return mydlinkNo; }
    /**
     * Unboxes the Integer, so null throws NullPointerException; the three getters above all read
     * this one value.
     */
    public void setMydlinkId(Integer id) { mydlinkNo = id; }
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    public String getModel() { return model; }
    public void setModel(String model) { this.model = model; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    public int getState() { return state; }
    public void setState(int state) { this.state = state; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
}
