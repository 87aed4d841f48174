package app.device;

import java.util.*;
import app.device.Device.*;
import android.graphics.Bitmap;
import android.content.Context;
import android.app.Activity;

public class StreamInfo {
    protected String codec;
    public String getCodec() { return codec; }
}
