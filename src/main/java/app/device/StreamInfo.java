/*
 * Carries a stream's codec name for getCodec; it has no setter here and is null until assigned.
 */
package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class StreamInfo {
    protected String codec;
    public String getCodec() { return codec; }
}
