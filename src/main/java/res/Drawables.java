package res;

/** Resource ids under the names the code uses. */
public final class Drawables {
    public static final int recordingOff = com.drarano.mydlink.R.drawable.recording_off;
    public static final int recordingOn = com.drarano.mydlink.R.drawable.recording_on;
}
