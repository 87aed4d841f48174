/*
 * Holds a camera's lullaby player state: playback and loop choices, track lists from the SD card
 * and from the system, and volume settings. Values are stored and read back as given.
 */
package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class LullabyOptions {
    /**
     * Static, so timerValues and loopModes are shared by every instance; both are null until
     * assigned.
     */
    public static String[] timerValues;
    public static String[] loopModes;
    protected String loopMode;
    protected boolean playing;
    /**
     * Typed Object, but setTimer stores a String, so getTimer returns that String.
     */
    protected Object timer;
    protected List sdList;
    protected String currentMusic;
    protected boolean refreshPending;
    protected List systemList;
    protected String currentFile;
    protected Map volumeSettings;
    protected int volumeLevel;
    /**
     * Has no setter here, so it reads false unless code in this package or a subclass sets it.
     */
    protected boolean statusReady;
    public String getLoopMode() { return loopMode; }
    public void setLoopMode(String p0) { loopMode = p0; }
    public boolean isPlaying() { return playing; }
    public Object getTimer() { return timer; }
    public void setTimer(String p0) { timer = p0; }
    public List getSdList() { return sdList; }
    public void setCurrentMusic(String p0) { currentMusic = p0; }
    public void setPlaying(boolean p0) { playing = p0; }
    public void setRefreshPending(boolean p0) { refreshPending = p0; }
    public List getSystemList() { return systemList; }
    public String getCurrentFile() { return currentFile; }
    /**
     * Takes an ArrayList and keeps the reference; getSdList returns that same list.
     */
    public void setSdList(ArrayList p0) { sdList = p0; }
    public void setSystemList(List p0) { systemList = p0; }
    public Map getVolumeSettings() { return volumeSettings; }
    public int getVolumeLevel() { return volumeLevel; }
    public void setVolumeSettings(Map p0) { volumeSettings = p0; }
    public boolean isStatusReady() { return statusReady; }
    public void setVolumeLevel(int p0) { volumeLevel = p0; }
}
