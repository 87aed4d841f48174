package app.nvr;

import app.host.DataManager;
import app.rentefen.CameraInfo;

/**
 * The NVR the user opened: the data store that holds its tunnel and saved passwords, the keys of
 * those two entries (title: tunnel, subtitle: passwords), the NVR itself and whether the pages
 * run in the landscape layout.
 */
public class SessionState {
    private DataManager listener;
    private String title;
    private String subtitle;
    private boolean active;
    private CameraInfo selectedItem;

    public DataManager getListener() { return listener; }
    public void setListener(DataManager listener) { this.listener = listener; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getSubtitle() { return subtitle; }
    public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }
    public CameraInfo getSelectedItem() { return selectedItem; }
    public void setSelectedItem(CameraInfo selectedItem) { this.selectedItem = selectedItem; }
}
