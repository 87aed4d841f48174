package dcp;

/** Receives DCP messages and supplies the command the sender broadcasts next. */
public interface DeviceListener {
    boolean onDeviceFound(DeviceEvent e);

    void onClear();

    String getCommand();
}
