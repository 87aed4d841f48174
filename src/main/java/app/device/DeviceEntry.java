package app.device;

import app.model.AppInfo;
import app.model.TaskDetail;

/** A cloud device matched with its app entry: the app, the owning task and the device built from both. */
public class DeviceEntry {
    public AppInfo app;
    public TaskDetail owner;
    public DeviceInfo info;
}
