/*
 * Holds an ad request: its context, settings, extras map, id, platform and placement, read and
 * written through plain accessors with no checks. The id and placement start empty and the
 * platform starts as "android", while context, settings and extras stay null until set.
 */
package app.model;

import java.util.HashMap;

public class AdRequest {
    AppContext context;
    Settings2 settings;
    /**
     * A raw HashMap, so keys and values carry no types and callers must cast what they read.
     */
    HashMap extras;
    String requestId;
    String platform;
    String placement;

    public AdRequest() {
        this.requestId = "";
        this.platform = "android";
        this.placement = "";
    }

    // getters/setters
    public String getPlatform() { return platform; }
    public AppContext getContext() { return context; }
    public HashMap getExtras() { return extras; }
    public Settings2 getSettings() { return settings; }
    public String getRequestId() { return requestId; }
    public String getPlacement() { return placement; }

    public void setPlatform(String platform) { this.platform = platform; }
    public void setContext(AppContext context) { this.context = context; }
    public void setExtras(HashMap extras) { this.extras = extras; }
    public void setSettings(Settings2 settings) { this.settings = settings; }
    public void setRequestId(String requestId) { this.requestId = requestId; }
    public void setPlacement(String placement) { this.placement = placement; }
}
