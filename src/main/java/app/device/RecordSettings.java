package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

public class RecordSettings {
    public String lightMode;
    public int viewTab;
    public int whiteLightMode;
    public int talkState;
    public boolean wifiEnabled;
    public String ssid;
    public int soundMode;
    public int detectLevel;
    public int savedLevel;
    public boolean recordingEnabled;
    public int motionLevel;
    public int soundSwitch;
    public int motionSwitch;
    public int tempSwitch;
    public boolean recordEnabled;
    public int motionRecordMode;
    public int soundRecordMode;
    public boolean wirelessEnabled;
    public String mask;
    public int sensitivity;
    public boolean maskChanged;
}
