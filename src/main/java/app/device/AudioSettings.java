/*
 * Keeps audio and live-view display flags in static fields, so every AudioSettings object and
 * every static accessor share one set of values. getInstance lazily creates one instance on its
 * first call, but no setter needs it: even the instance method setViewMode writes the static
 * viewMode.
 */
package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class AudioSettings {
    public static AudioSettings instance;
    protected static boolean audioOn;
    protected static boolean muted;
    protected static boolean infoShown;
    protected static boolean enabled;
    protected static boolean locked;
    protected static ViewMode viewMode;
    protected static boolean active;
    protected static boolean mute;
    protected static boolean splitView;
    protected String snapshotPath;
    public static boolean isAudioOn() { return audioOn; }
    /**
     * The Context argument is ignored; the first call creates the object and later calls return
     * that same one.
     */
    public static AudioSettings getInstance(Context p0) { if (instance == null) instance = new AudioSettings(); return instance; }
    public static void setMuted(boolean p0) { muted = p0; }
    public static void setInfoShown(boolean p0) { infoShown = p0; }
    public static boolean isInfoShown() { return infoShown; }
    /**
     * Reads muted, which only setMuted writes; setMute stores into the separate mute flag.
     */
    public static boolean isMuted() { return muted; }
    public static void setEnabled(boolean p0) { enabled = p0; }
    public static boolean isEnabled() { return enabled; }
    public static void setLocked(boolean p0) { locked = p0; }
    public static ViewMode getViewMode() { return viewMode; }
    public void setViewMode(ViewMode p0) { viewMode = p0; }
    public static void setActive(boolean p0) { active = p0; }
    public static void setMute(boolean p0) { mute = p0; }
    public static void setSplitView(boolean p0) { splitView = p0; }
    public String getSnapshotPath() { return snapshotPath; }
    public enum ViewMode { Quad, Live }
}
