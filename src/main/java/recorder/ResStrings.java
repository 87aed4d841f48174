package recorder;

import com.drarano.mydlink.R;

/** Resource ids under the names the recording service uses. */
public final class ResStrings {
    public static final int notifyMessage = R.string.record_saved_message;
    public static final int savedTitle = R.string.record_saved_title;
    public static final int channelId = R.string.record_channel_id;
    public static final int recordFailed = R.string.recording_error;
    public static final int notificationId = R.string.record_saved_title;
}
