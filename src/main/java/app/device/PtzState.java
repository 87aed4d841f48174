/*
 * Holds a camera's current pan and tilt, the min and max for each axis, and its preset list. The
 * setters store values as given; nothing here clamps pan or tilt into the limits.
 */
package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class PtzState {
    protected int panMax;
    protected int panMin;
    protected int tiltMax;
    protected int tiltMin;
    protected int pan;
    protected int tilt;
    protected List presetList;
    public void setPanMax(int p0) { panMax = p0; }
    public void setPanMin(int p0) { panMin = p0; }
    public void setTiltMax(int p0) { tiltMax = p0; }
    public void setTiltMin(int p0) { tiltMin = p0; }
    public int getPan() { return pan; }
    public int getTilt() { return tilt; }
    public void setPan(int p0) { pan = p0; }
    public void setTilt(int p0) { tilt = p0; }
    public List getPresetList() { return presetList; }
    /**
     * Same as getPresetList: both return the stored list itself, which is null until presetList is
     * assigned.
     */
    public List getPresets() { return presetList; }
    public int getPanMin() { return panMin; }
    public int getPanMax() { return panMax; }
    public int getTiltMin() { return tiltMin; }
    public int getTiltMax() { return tiltMax; }
}
