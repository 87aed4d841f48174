package recording;

/** Resource ids under the names the code uses. */
public final class RecordingStrings {
    public static final int video_saved = com.drarano.mydlink.R.string.video_saved;
    public static final int video_save_failed = com.drarano.mydlink.R.string.video_save_failed;
}
