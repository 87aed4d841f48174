/*
 * Static helpers for the camera screens: temperature conversion, bitmap resizing, per-camera audio
 * flags in the "CAMDATA" shared preferences, snapshots and file downloads over HTTP with the
 * camera's "admin" credentials, device-image lookup and locale tags. Per-camera keys for both
 * preferences and cached images come from the MAC address with colons removed and lower-cased, so
 * "AA:BB:CC:00:11:22" becomes "aabbcc001122". Many methods catch every exception and return a
 * fallback such as false, null or their input instead of throwing, so callers must check results.
 */
package com.drarano.mydlink.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.AbsListView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import app.device.CameraData;
import app.device.CameraInfo;
import app.log.AppLog;
import app.net.HttpConnector;
import app.net.ImageLoader;
import app.net.ServerConfig;
import res.DrawableIds;

public abstract class DeviceUtils {
    private static String logTag = "Function";
    static final CharSequence[] sizeUnits = {"Bytes", "KB", "MB", "GB"};

    /**
     * Percent-encodes characters outside Uri.encode's allowed set; on any exception the input is
     * returned unchanged.
     */
    public static String encodeUri(String uri) {
        try {
            return Uri.encode(uri);
        } catch (Exception e) {
            e.printStackTrace();
            return uri;
        }
    }

    public static boolean fileExists(String path) {
        File f = new File(path);
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Example: 100 C gives 9*100/5+32 = 212 F, and toCelsius(212) gives 5*(212-32)/9 = 100.
     */
    public static float toFahrenheit(float c) {
        return ((9.0f * c) / 5.0f) + 32.0f;
    }

    public static float toCelsius(float f) {
        return (5.0f * (f - 32.0f)) / 9.0f;
    }

    /**
     * Stores the flag under "babybkaudio" plus the normalized MAC, and commit writes it
     * synchronously. A null mac throws inside the try, so the flag is quietly not saved.
     */
    public static void setBabyAudioEnabled(Context context, String mac, boolean enable) {
        try {
            SharedPreferences sp = context.getSharedPreferences("CAMDATA", 0);
            String prefKey = "babybkaudio" + mac.replace(":", "").toLowerCase();
            sp.edit().putBoolean(prefKey, enable).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A missing key reads as true. If the read fails, for example on a null mac, the result is
     * false, whereas isTwoWayAudioEnabled falls back to true.
     */
    public static boolean isBabyAudioEnabled(Context context, String mac) {
        try {
            SharedPreferences sp = context.getSharedPreferences("CAMDATA", 0);
            String prefKey = "babybkaudio" + mac.replace(":", "").toLowerCase();
            return sp.getBoolean(prefKey, true);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static void setTwoWayAudioEnabled(Context context, String mac, boolean enable) {
        try {
            SharedPreferences sp = context.getSharedPreferences("CAMDATA", 0);
            String prefKey = "twowayaudio" + mac.replace(":", "").toLowerCase();
            sp.edit().putBoolean(prefKey, enable).commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isTwoWayAudioEnabled(Context context, String mac) {
        try {
            SharedPreferences sp = context.getSharedPreferences("CAMDATA", 0);
            String prefKey = "twowayaudio" + mac.replace(":", "").toLowerCase();
            return sp.getBoolean(prefKey, true);
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Only scales down and keeps the aspect ratio: a 1280x720 bitmap with width 640 scales by 0.5
     * to 640x360, while a bitmap 640 wide or narrower is returned as is. A null bitmap gives null.
     */
    public static Bitmap shrinkBitmap(int width, Bitmap bitmap) {
        try {
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();
            if (srcWidth > width) {
                return Bitmap.createScaledBitmap(bitmap, width, (int) (srcHeight * ((float) width / srcWidth)), true);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logError(logTag, "resizeBitmap", "Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Mirror of shrinkBitmap that only scales up: 320x240 to width 640 gives 640x480, and bitmaps
     * that are wider or equal are returned unchanged.
     */
    public static Bitmap enlargeBitmap(int width, Bitmap bitmap) {
        try {
            int srcWidth = bitmap.getWidth();
            int srcHeight = bitmap.getHeight();
            if (srcWidth < width) {
                return Bitmap.createScaledBitmap(bitmap, width, (int) (srcHeight * ((float) width / srcWidth)), true);
            }
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logError(logTag, "scaleBitmap", "Exception: " + e.getMessage());
            return null;
        }
    }

    /**
     * Fetches the URL as user "admin" with the camera's password and a 15-second timeout. It
     * succeeds only if HttpConnector returns a Bitmap, which is then written to filePath as a JPEG
     * at quality 100.
     */
    public static boolean saveSnapshot(CameraInfo camera, String url, String filePath) {
        HttpConnector connector = new HttpConnector();
        ServerConfig config = new ServerConfig();
        config.username = "admin";
        config.password = camera.getPassword();
        config.timeoutMillis = 15000;
        connector.setConfig(config);
        try {
            Object imageData = connector.performRequest(url, null, null, HttpConnector.getMethod);
            if (imageData == null || !Bitmap.class.isInstance(imageData)) {
                return false;
            }
            Bitmap bitmap = (Bitmap) imageData;
            File file = new File(filePath);
            File parent = file.getParentFile();
            if (!parent.exists()) {
                if (parent.mkdirs() && !file.exists()) {
                    parent.createNewFile();
                }
            } else if (!file.exists()) {
                file.createNewFile();
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(file));
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Streams the URL body to filePath in 1 KB chunks. It answers auth challenges from any host as
     * "admin" with the camera's password, using a 5-second connect timeout and a 15-second read
     * timeout.
     */
    public static boolean downloadFile(CameraInfo camera, String url, String filePath) {
        try {
            File file = new File(filePath);
            File parent = file.getParentFile();
            if (!parent.exists()) {
                if (parent.mkdirs() && !file.exists()) {
                    parent.createNewFile();
                }
            } else if (!file.exists()) {
                file.createNewFile();
            }
            DefaultHttpClient client = new DefaultHttpClient();
            client.getCredentialsProvider().setCredentials(new AuthScope(AuthScope.ANY_HOST, -1), new UsernamePasswordCredentials("admin", camera.getPassword()));
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 5000);
            HttpConnectionParams.setSoTimeout(params, 15000);
            InputStream is = client.execute(new HttpGet(url)).getEntity().getContent();
            OutputStream os = new BufferedOutputStream(new FileOutputStream(filePath));
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    // read returns -1 at end of stream. The finally block also closes the streams
                    // and shuts down the client on every path, including a failed read.
                    int read = is.read(buffer);
                    if (read != -1) {
                        os.write(buffer, 0, read);
                    } else {
                        os.close();
                        is.close();
                        client.getConnectionManager().shutdown();
                        break;
                    }
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            } finally {
                try {
                    os.close();
                    if (is != null) {
                        is.close();
                    }
                    client.getConnectionManager().shutdown();
                } catch (Exception e3) {
                    e3.printStackTrace();
                }
            }
            // Success is judged only by the file existing afterwards, and the file may already
            // have been created before the request was sent.
            return new File(filePath).exists();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * True when the image cache has no entry under the normalized MAC; the model-based fallback in
     * getDeviceImage is not checked.
     */
    public static boolean isDeviceImageMissing(Context context, CameraData camera) {
        String imgKey = camera.getDeviceInfo().getMac().replace(":", "").toLowerCase();
        ImageLoader loader = ImageLoader.getInstance(context);
        Bitmap bitmap = loader.getCached(imgKey);
        if (bitmap == null) {
            return true;
        }
        return false;
    }

    /**
     * Tries four sources in order: the cached image under the normalized MAC, then the cached
     * image under the model name with "-" turned into "_" and lower-cased (so "AB-123" becomes
     * "ab_123"), then the bitmap held by the CameraData, then the bundled default drawable. Any
     * exception, such as missing device info, gives null.
     */
    public static Bitmap getDeviceImage(Context context, CameraData camera) {
        Bitmap result = null;
        try {
            String imgKey = camera.getDeviceInfo().getMac().replace(":", "").toLowerCase();
            ImageLoader loader = ImageLoader.getInstance(context);
            Bitmap img = loader.getCached(imgKey);
            if (img != null) {
                return img;
            }
            String imgKey2 = camera.getDeviceInfo().getModel().replace("-", "_").toLowerCase();
            ImageLoader loader2 = ImageLoader.getInstance(context);
            Bitmap img2 = loader2.getCached(imgKey2);
            if (img2 != null) {
                return img2;
            }
            Bitmap img3 = camera.getImage();
            if (img3 != null) {
                return img3;
            }
            Bitmap img4 = BitmapFactory.decodeResource(context.getResources(), DrawableIds.DEFAULT_DEVICE_IMAGE);
            return img4;
        } catch (Exception e) {
            e.printStackTrace();
            AppLog.logError(logTag, "getDeviceImage", "Exception: " + e.getMessage());
            return result;
        }
    }

    /**
     * Returns the bare language code, except that Chinese always carries the country ("zh_TW") and
     * Brazilian Portuguese becomes "pt_BR" while other Portuguese stays "pt". An empty language
     * falls back to "en".
     */
    public static String getLocaleTag() {
        String languageTag = "en";
        String countryName = "";
        try {
            languageTag = Locale.getDefault().getLanguage();
            countryName = Locale.getDefault().getCountry();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (languageTag != null && !languageTag.isEmpty()) {
            if (languageTag.equals("zh")) {
                return languageTag + "_" + countryName;
            }
            if (languageTag.equals("pt") && countryName.equals("BR")) {
                return languageTag + "_" + countryName;
            }
            return languageTag;
        }
        return "en";
    }

    public static String getPlaybackDir(Context context) {
        // Directory under the app's private files dir, with a trailing slash so a file name can be
        // appended directly.
        return context.getFilesDir().getPath() + "/playback/";
    }

    /**
     * Ends a running fling by reaching AbsListView's private fling runnable through reflection. If
     * the field or method is missing on the running Android version, the exception is swallowed
     * and nothing happens.
     */
    public static void stopFling(AbsListView listView) {
        try {
            Field flingRunnableField = AbsListView.class.getDeclaredField("mFlingRunnable");
            flingRunnableField.setAccessible(true);
            Object flingRunnable = flingRunnableField.get(listView);
            if (flingRunnable != null) {
                Method endFlingMethod = Class.forName("android.widget.AbsListView$FlingRunnable").getDeclaredMethod("endFling", new Class[0]);
                endFlingMethod.setAccessible(true);
                endFlingMethod.invoke(flingRunnable, new Object[0]);
            }
        } catch (Exception e) {
        }
    }
}
