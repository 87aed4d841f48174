/*
 * Holds one announcement's fields. The string fields start as empty strings rather than null. Icon
 * is the only field with a setter.
 */
package app.model;

import java.io.Serializable;
import java.util.HashMap;

/** A promotion or announcement of the cloud (getPromotion answer): name, texts, links and its period. */
public class Announcement implements Serializable {
    String name = "";
    String title = "";
    String url = "";
    String icon = "";
    String tag = "";
    long startedAt;
    boolean enabled;
    /**
     * Raw HashMap with no key or value types. It starts empty, and getAttributes returns this same
     * map, so a caller's changes show up here.
     */
    HashMap attributes = new HashMap();

    public String getName() { return name; }
    public String getTitle() { return title; }
    public String getUrl() { return url; }
    public String getIcon() { return icon; }
    /**
     * Other fields have no setter, so only code in this package can change them.
     */
    public void setIcon(String icon) { this.icon = icon; }
    public String getTag() { return tag; }
    public long getStartedAt() { return startedAt; }
    public boolean isEnabled() { return enabled; }
    public HashMap getAttributes() { return attributes; }
}
