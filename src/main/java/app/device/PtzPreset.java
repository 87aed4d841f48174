/*
 * Stores one named pan/tilt position for a camera; the setters keep values as given, with no check
 * against the limits that PtzState holds.
 */
package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class PtzPreset {
    protected String name;
    protected int pan;
    protected int tilt;
    public void setName(String p0) { name = p0; }
    public void setPan(int p0) { pan = p0; }
    public void setTilt(int p0) { tilt = p0; }
    public String getName() { return name; }
    public int getPan() { return pan; }
    public int getTilt() { return tilt; }
}
