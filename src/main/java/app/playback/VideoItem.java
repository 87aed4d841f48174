/*
 * A video entry with name, folder, path, a thumbnail path derived from that path, and two
 * selection flags.
 */
package app.playback;

import android.graphics.Bitmap;

public class VideoItem implements Comparable {

    public String name;

    public String folder;

    public String videoPath;

    public Bitmap thumbnail;

    public String thumbPath = "";

    public boolean selected = false;

    public boolean checked = false;

    public VideoItem(String itemName, String itemFolder, String itemPath) {
        this.name = itemName;
        this.folder = itemFolder;
        this.videoPath = itemPath;
        // Every "mp4" in the path becomes "jpg", so "/v/clip.mp4" gives "/v/clip.jpg"; a null path
        // throws.
        thumbPath = itemPath.replace("mp4", "jpg");
    }

    @Override
    public int compareTo(Object other) {

        // Orders entries by name in descending order, ignoring case.
        return ((VideoItem) other).name.compareToIgnoreCase(this.name);

    }

}
