/*
 * Downloads a promotion's icon in the background into the Promotion folder under the app's files
 * directory, naming the file by the hashed icon URL. loadBitmap reads the file back by that same
 * key, so the code that writes the file and the code that reads it must both derive the key
 * through toCacheKey. doInBackground returns whether the file was fully written.
 */
package app.session;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.model.Announcement;
import app.openapi.Digest;

/**
 * Downloads the image of a promotion into the app's Promotion folder, where the promotion dialog
 * reads it back by its cache key.
 */
public class ImageUtils extends AsyncTask<Void, Void, Boolean> {
    private final Context context;
    private final Announcement announcement;

    public ImageUtils(Context context, String title, Announcement announcement) {
        // Keeps the application context rather than the one passed in, so a running download does
        // not hold on to a screen's context.
        this.context = context.getApplicationContext();
        this.announcement = announcement;
    }

    /**
     * A null URL is hashed as an empty string, so it gets the same key as "" instead of throwing.
     */
    public static String toCacheKey(String url) {
        return Digest.hash(url == null ? "" : url);
    }

    static File file(Context context, String key) {
        return new File(context.getFilesDir().getPath() + "/Promotion", key);
    }

    public static Bitmap loadBitmap(Context context, String key) {
        File f = file(context, key);
        // Returns null when the file is missing; decodeFile also returns null when the file cannot
        // be decoded.
        return f.exists() ? BitmapFactory.decodeFile(f.getPath()) : null;
    }

    @Override
    protected Boolean doInBackground(Void... unused) {
        String icon = announcement.getIcon();
        // An announcement with no icon ends at once with false and writes nothing to disk.
        if (icon == null || icon.isEmpty()) {
            return false;
        }
        File f = file(context, toCacheKey(icon));
        // Creates the Promotion folder on the first download; the result of mkdirs is ignored, and
        // an actual write failure is caught below.
        f.getParentFile().mkdirs();
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(icon).openConnection();
            try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(f)) {
                byte[] buf = new byte[8192];
                // Copies in 8 KB chunks until read returns -1, which marks the end of the stream.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure, including an HTTP error status that makes getInputStream throw, deletes
            // the half-written file, so loadBitmap never decodes a truncated image.
            f.delete();
            return false;
        }
    }
}
