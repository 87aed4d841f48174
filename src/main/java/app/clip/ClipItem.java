package app.clip;

import android.graphics.Bitmap;

/**
 * A saved cloud clip as the clip pages show it: its file name (name), thumbnail URL, id (title) and
 * length, state (-1 locked, 0 being made, 1 ready), the recorded range and its stream URL.
 */
public class ClipItem {
    public int state;
    public String name = "";
    public String url = "";
    public String title = "";
    public String subtitle = "";
    public int count;
    public long timestamp;
    public int duration;
    public boolean enabled;
    public boolean badgeHidden;
    public long startTime;
    public long endTime;
    public long startOffset;
    public long endOffset;
    public Bitmap thumbnail;
    public String streamUrl = "";
    public long clipWidth;
}
