package dcp;

/** A received DCP message handed to a DeviceListener. */
public class DeviceEvent {
    private final DcpMessage source;

    public DeviceEvent(DcpMessage source) {
        this.source = source;
    }

    public DcpMessage getSource() {
        return source;
    }
}
