/*
 * A Device subtype that adds extended and cloud capability slots and a local-device flag, which
 * isLocalDevice reads back.
 */
package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class CameraInfoSource extends Device {
    public Device.CameraCapability extendedCapability;
    public Device.CameraCapability cloudCapability;
    protected boolean localDevice;
    public boolean isLocalDevice() { return localDevice; }
}
