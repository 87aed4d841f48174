package app.device;

import app.camera.CameraCommands;
import app.model.TaskDetail;

/** What a page hands the host to open a camera's setting page: its commands, account and address. */
public class NavigationData {
    public CameraCommands client;
    public TaskDetail account;
    public String address;
}
