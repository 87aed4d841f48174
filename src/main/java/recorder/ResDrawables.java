package recorder;

import com.drarano.mydlink.R;

/** Resource ids under the names the recording service uses. */
public final class ResDrawables {
    public static final int smallIcon = R.drawable.camera_icon;
    public static final int largeIcon = R.drawable.camera_icon;
}
