/*
 * Holds a camera's live-view settings as public fields and accessor pairs, shared through the one
 * instance that getInstance creates on first use. The fullscreen and mute flags are static, so
 * they apply to the whole class rather than to one object.
 */
package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class CameraSettings {
    public int enabled;
    public int lowThreshold;
    public int highThreshold;
    public boolean celsius;
    public SpeakerOptions options;
    public String maskValue;
    public boolean recordOn;
    public int recordMode;
    public int soundMode;
    public int motionEnabled;
    public int sensitivity;
    public boolean changed;
    public int dbValue;
    public int soundLevel;
    public LullabyOptions lullaby;
    public Map config;
    protected Map sensorMap;
    protected int brightness;
    protected static boolean fullscreen;
    protected static CameraSettings instance;
    protected static boolean muted;
    /**
     * Final list that addSnapshot appends to in call order; nothing here removes entries, so it
     * grows for the life of the object.
     */
    protected final List<String> snapshots = new ArrayList<>();
    public Map getSensorMap() { return sensorMap; }
    public void setSensorMap(Map p0) { sensorMap = p0; }
    public int getBrightness() { return brightness; }
    public void setBrightness(int p0) { brightness = p0; }
    public static boolean isFullscreen() { return fullscreen; }
    public static void setFullscreen(boolean p0) { fullscreen = p0; }
    /**
     * The first call builds the instance, and every later call returns that same object, so writes
     * made through one caller are seen by all.
     */
    public static CameraSettings getInstance(Activity p0) { if (instance == null) instance = new CameraSettings(); return instance; }
    public static boolean isMuted() { return muted; }
    public static void setMuted(boolean p0) { muted = p0; }
    /** Snapshots taken in this run, newest last. */
    public void addSnapshot(String path) { snapshots.add(path); }
/**
 * Static nested, so it is built without a CameraSettings; it holds a volume and a settings map.
 */
public static class SpeakerOptions {
    protected Map settings;
    protected int volume;
    public Map getSettings() { return settings; }
    public void setSettings(Map p0) { settings = p0; }
    public int getVolume() { return volume; }
    public void setVolume(int p0) { volume = p0; }
}
}
