/*
 * Enumerates the camera model families NIPCA, ALPHA, APPRO and DCS940L plus UNKNOWN, each constant
 * carrying one settable text field.
 */
package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public enum DeviceModel {
    NIPCA, ALPHA, APPRO, DCS940L, UNKNOWN;
    protected String replace;
    public void replace(String p0, String p1) { replace = p0; }
}
