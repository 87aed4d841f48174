package app.clip;

import android.graphics.Bitmap;

/**
 * A saved cloud clip as the clip pages show it: its name and thumbnail URL, title and length, the
 * recorded range, and the player's view of it (file name, stream URL, clip id and bounds).
 */
public class ClipItem {
    public int state;
    public String name = "";
    public String url = "";
    public String title = "";
    public String subtitle = "";
    public int count;
    public String countText = "";
    public int color;
    public long timestamp;
    public int duration;
    public boolean enabled;
    public boolean badgeHidden;
    public long startTime;
    public long endTime;
    public long startOffset;
    public long endOffset;
    public Bitmap thumbnail;
    public String fileName = "";
    public String streamUrl = "";
    public String clipId = "";
    public long clipWidth;
    public long clipStartTime;
    public long clipEndTime;
}
