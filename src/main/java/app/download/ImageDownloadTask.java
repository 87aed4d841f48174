/*
 * Turns a Journal into one image tile for a given moment, off the main thread. Call setTimestamp
 * before executing. In the background, the task finds the first entry whose time window contains
 * the timestamp. It downloads that entry's image at half resolution and cuts out the tile for that
 * instant. onPostExecute then hands any non-null result to the listener.
 */
package app.download;

import app.log.AppLog;
import app.model.CalendarEvent;
import app.model.Journal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;

public class ImageDownloadTask
        extends AsyncTask {
    BitmapCallback listener;
    String note = "";
    String label = "";
    long timestamp = 0;

    /**
     * Returns the tile from the first entry whose window covers the timestamp. It returns null
     * when an entry's attributes are malformed or zero, or when no entry decodes.
     */
    private Bitmap decodeBitmap(Journal journal) {
        Bitmap result;
        Bitmap bitmap = null;
        result = null;
        try {
            for (Iterator iterator = journal.getEntries().iterator(); iterator.hasNext(); ) {
                CalendarEvent calendarEvent2 = (CalendarEvent) iterator.next();
                String url = calendarEvent2.getTitle();
                // Attributes: columns, rows, width, height, seconds per tile
                String[] stringArray = calendarEvent2.getLocation().split(",");
                // Both window edges are inclusive.
                if (calendarEvent2.getStartMillis() > timestamp || calendarEvent2.getEndMillis() < timestamp) {
                    continue;
                }
                if (stringArray.length != 5) {
                    AppLog.logError("DownloadImagesTask", "downloadImage", "Attribute deos not have 5 units");
                    return null;
                }
                int n = Integer.valueOf(stringArray[0]);
                int n2 = Integer.valueOf(stringArray[1]);
                int n3 = Integer.valueOf(stringArray[2]);
                int n4 = Integer.valueOf(stringArray[3]);
                int n5 = Integer.valueOf(stringArray[4]);
                if (n == 0 || n2 == 0 || n3 == 0 || n4 == 0 || n5 == 0) {
                    AppLog.logError("DownloadImagesTask", "downloadImage", "Attribute has 0");
                    return null;
                }
                // The entry title is used as the image URL.
                InputStream inputStream = ((HttpURLConnection) new URL(url).openConnection()).getInputStream();
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // A sample size of 2 halves both dimensions of the decoded image.
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                // When decoding fails, the next covering entry is tried.
                if (bitmap == null) continue;
                // Tile size is halved because of the sample size of 2
                int n6 = n3 / 2;
                int n7 = n4 / 2;
                int n8 = 0;
                // Tiles are counted down each column first, and tile k covers start + k*seconds to
                // start + (k+1)*seconds. With 3 rows, 10 seconds per tile and a timestamp 25 s
                // after start, k=2 matches, giving column 0, row 2. At a shared edge, the later
                // tile overwrites the earlier one.
                for (int n9 = 0; n9 < n; ++n9) {
                    for (int n10 = 0; n10 < n2; ++n10) {
                        if (calendarEvent2.getStartMillis() + (long) (n8 * 1000 * n5) <= timestamp) {
                            if ((long) (n5 * 1000 * (n8 + 1)) + calendarEvent2.getStartMillis() >= timestamp) {
                                result = Bitmap.createBitmap(bitmap, n9 * n6, n10 * n7, n6, n7);
                            }
                        }
                        ++n8;
                    }
                }
                bitmap.recycle();
                System.gc();
                return result;
            }
            // Reached only when no entry decoded, so bitmap is still null here.
            return bitmap;
        } catch (Exception exception) {
            AppLog.logWarning("DownloadImagesTask", "DownloadImagesTask", "get Bitmap execption, msg=" + exception.getMessage());
            // If the exception comes after decoding, the whole downsampled image is returned
            // instead of a tile.
            result = bitmap;
        }
        return result;
    }

    protected Bitmap loadBitmap(Journal ... journalArray) {
        // Only the first journal is used.
        if (journalArray != null) return decodeBitmap(journalArray[0]);
        return null;
    }

    protected void deliverBitmap(Bitmap bitmap) {
        // A null result never reaches the listener.
        if (bitmap != null) {
            listener.onBitmap(bitmap);
        }
    }

    public void setListener(BitmapCallback bitmapCallback) {
        listener = bitmapCallback;
    }

    @Override
    protected Object doInBackground(Object ... objectArray) {
        // The cast works because SnapshotImageFetcher passes a Journal[] as the varargs array.
        return loadBitmap((Journal[]) objectArray);
    }

    public void setTimestamp(long l) {
        timestamp = l;
    }

    @Override
    protected void onPostExecute(Object object) {
        // AsyncTask runs this on the main thread.
        deliverBitmap((Bitmap) object);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
}
