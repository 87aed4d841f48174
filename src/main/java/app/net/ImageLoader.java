/*
 * Loads bitmaps for image requests on a thread pool, keeping decoded bitmaps in a memory LRU cache
 * and PNG copies in the app files directory. request() wraps a URL in a LoadTask, and enqueue()
 * adds it to a shared list and posts a message to a looper running on a dedicated dispatch thread.
 * That thread's handler takes one task in FIFO or LIFO order and hands it to the executor. It then
 * blocks on workerSlots until a finished task releases a permit. Each LoadTask reads the file from
 * disk or fetches it over HTTP, caches it and posts a LoadResult to uiHandler when that is
 * non-null. store(), evict() and getCached() work on the same caches using the lowercased name
 * plus ".png".
 */
package app.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

public class ImageLoader {

    private final String logTag = "ImageGetter";
    /**
     * Created lazily by getInstance and shared from then on.
     */
    private static ImageLoader instance;

    /**
     * Keys are lowercased file names, and entry sizes are counted in bytes through sizeOf.
     */
    private LruCache<String, Bitmap> memoryCache;
    private ExecutorService executor;
    private Thread dispatchThread;
    private Handler workerHandler;

    /**
     * Starts with one permit per pool thread. The dispatch handler takes one after each hand-off,
     * and each LoadTask gives one back at its end.
     */
    private volatile Semaphore workerSlots;

    /**
     * Guarded by the synchronized enqueue and nextTask; tasks leave from the end chosen by
     * queueOrder.
     */
    private LinkedList<Runnable> requestQueue;

    private Handler uiHandler;
    /**
     * File names already requested. request() skips any name found here, and nothing in this class
     * removes names, so each name is queued at most once.
     */
    private List loadedNames;
    private Context appContext;

    private int maxPending = 1;

    private Order queueOrder = Order.LIFO;
    /**
     * The dispatch thread releases a permit after assigning workerHandler; enqueue acquires one
     * only while that handler is still null.
     */
    private volatile Semaphore readyGate = new Semaphore(1);

    private ImageLoader(Context context, int numThreads, Order order) {
        loadedNames = new ArrayList();
        appContext = context;
        configure(numThreads, order);
    }

    /**
     * Only the first call's context is kept, and the loader is built with one thread and LIFO
     * order; contexts passed later are ignored.
     */
    public static ImageLoader getInstance(Context context) {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader(context, 1, Order.LIFO);
                }
            }
        }
        return instance;
    }

    private String fileNameOf(String url) {
        return url.substring(url.lastIndexOf("/") + 1);
    }

    /**
     * Synchronized like enqueue so the list is never changed from two threads at once. FIFO takes
     * the oldest request; LIFO takes the newest, so recent requests load first.
     */
    private synchronized Runnable nextTask() {
        Runnable next = null;
        if (queueOrder == Order.FIFO)
            next = requestQueue.removeFirst();
        else if (queueOrder == Order.LIFO)
            next = requestQueue.removeLast();
        return next;
    }

    /**
     * Runs once from the constructor: it starts the dispatch thread, then builds the cache, pool,
     * permits and queue.
     */
    private void configure(int numThreads, Order order) {
        dispatchThread = new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                // Created after Looper.prepare, so it is bound to this thread's looper. Each
                // message dispatches exactly one queued task.
                workerHandler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        executor.execute(nextTask());
                        try {
                            // Blocks the looper thread, so no further task is dispatched until a
                            // running task releases a permit; an interrupt is ignored.
                            workerSlots.acquire();
                        } catch (InterruptedException e) {
                        }
                    }
                };
                readyGate.release();
                Looper.loop();
            }
        };
        dispatchThread.start();

        // The memory cache may use an eighth of the maximum heap
        long maxMemory = Runtime.getRuntime().maxMemory();
        // Example: a 256 MB heap gives a 32 MB cache, counted in bytes (at most what an int holds).
        int cacheSize = (int) Math.min(Integer.MAX_VALUE, maxMemory / 8);

        // LruCache compares the sum of sizeOf results with cacheSize, so returning bytes makes the
        // limit a byte budget. Example: 400 row bytes times a height of 50 counts as 20000.
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }

            protected int bitmapSize(String key, Bitmap value) {
                return value.getRowBytes() * value.getHeight();
            }
        };

        // The pool thread count and the workerSlots permits both come from numThreads.
        executor = Executors.newFixedThreadPool(numThreads);
        workerSlots = new Semaphore(numThreads);
        requestQueue = new LinkedList<Runnable>();

        // A null order falls back to LIFO.
        queueOrder = order;
        if (queueOrder == null)
            queueOrder = Order.LIFO;
    }

    /**
     * True only when java.net.URL accepts the string. request() uses this to choose between the
     * cache-or-network path and decoding a local file directly.
     */
    private boolean isValidUrl(String url) {
        URL urlr = null;

        try {
            urlr = new URL(url);
        } catch (MalformedURLException e) {
            Log.v(logTag, "bad url");
            urlr = null;
        }

        return urlr != null;
    }

    /**
     * Lowercased so that getCached, which also lowercases, finds the entry. A null key or bitmap
     * stores nothing.
     */
    private void cacheBitmap(String key, Bitmap bitmap) {
        if (key != null) {
            key = key.toLowerCase();
            if (bitmap != null)
                memoryCache.put(key, bitmap);
        }
    }

    /**
     * The name defaults to the URL's last segment. The bitmap is written as a quality-100 PNG
     * under getCacheDirectory, errors are printed, and the stream is closed in finally.
     */
    private void saveToDisk(String url, Bitmap bitmap, String name) {
        if (name == null)
            name = url.substring(url.lastIndexOf("/") + 1);
        FileOutputStream stream = null;;

        try {
            String cachePath = getCacheDirectory(this.appContext);

            stream = new FileOutputStream(cachePath + "/" + name);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        } catch (Exception e) {
            e.printStackTrace();
        }finally {
            if (stream != null)
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * One request. fromCache means check the cache directory first and fall back to the network;
     * cacheAfterLoad means write a network result to disk.
     */
    private class LoadTask implements Runnable {
        private String source;
        private boolean fromCache;
        private boolean cacheAfterLoad;
        private ImageView target;
        int width, height;

        /**
         * The first argument is stored as source, the URL or local path to load.
         */
        public LoadTask(String target, boolean cached, boolean needCache, int width, int height) {
            this.source = target;
            fromCache = cached;
            cacheAfterLoad = needCache;
            this.width = width;
            this.height = height;
        }

        @Override
        public void run() {
            // When an ImageView target is present, its measured size replaces the requested width
            // and height.
            if (target != null) {
                Size sz = computeTargetSize(target);
                width = sz.width;
                height = sz.height;
            }
            Bitmap bitmap = null;
            boolean alreadyCached = false;
            String path = source;
            // Looks for the URL's file name in the cache directory. On a miss it does an HTTP GET
            // with username "admin" and an empty password.
            if (fromCache) {
                alreadyCached = true;
                String fileName = source.substring(source.lastIndexOf("/") + 1);
                String cachePath = getCacheDirectory(appContext);
                path = cachePath + "/" + fileName;
                bitmap = loadBitmap(path, width, height);
                if (bitmap == null) {
                    alreadyCached = false;
                    try {
                        HttpConnector conn = new HttpConnector();
                        ServerConfig config = new ServerConfig();
                        config.username = "admin";
                        config.password = "";
                        conn.setConfig(config);
                        // Only a Bitmap response is used; any other result leaves bitmap null.
                        Object response = conn.performRequest(source, null, null, HttpConnector.getMethod);
                        if (response != null && Bitmap.class.isInstance(response))
                            bitmap = (Bitmap) response;

                        if (cacheAfterLoad && bitmap != null) {
                            saveToDisk(source, bitmap, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // The source is not a valid URL here, so it is decoded as a local file path.
                bitmap = decodeSampled(path, width, height);
            }

            String cacheKey = "";
            if (bitmap != null) {
                String url = alreadyCached ? path : source;
                String fileName = alreadyCached ? fileNameOf(url) : fileNameOf(source);
                cacheKey = fileName;
                cacheBitmap(fileName, bitmap);
            }


            LoadResult result = new LoadResult();
            // The bitmap is read back from the memory cache by the key just computed, not taken
            // from the local variable.
            result.bitmap = peekMemory(cacheKey);
            result.view = target;
            result.url = source;

            Message msg = Message.obtain();
            msg.obj = result;
            if (uiHandler != null)
                uiHandler.sendMessage(msg);


            // Runs whether or not a bitmap was found, which lets the blocked dispatch handler move
            // on to the next task.
            workerSlots.release();
        }
    }

    /**
     * Message payload posted to uiHandler.
     */
    private class LoadResult {
        Bitmap bitmap;
        ImageView view;
        String url;
    }

    private class Size {
        int width, height;
    }

    public enum Order {FIFO, LIFO}

    /**
     * Adds the task, then posts one message. The handler does not read the message code and
     * dequeues one task per message.
     */
    private synchronized void enqueue(Runnable loadTask) {
        // Wait until the dispatch thread has created its handler
        try {
            if (workerHandler == null)
                readyGate.acquire();
        } catch (InterruptedException e) {

        }

        requestQueue.add(loadTask);
        workerHandler.sendEmptyMessage(0x110);
    }

    /**
     * Returns 1 unless both dimensions exceed the request; otherwise it returns a rounded width
     * ratio. Example: a 2000x1500 image requested at 500x400 gives 2000/500 = 4.
     */
    private int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int width = options.outWidth;
        final int height = options.outHeight;
        int res = 1;
        if (width > reqWidth && height > reqHeight) {
            int rw = Math.round((float) width / reqWidth);
            int rh = Math.round((float) width / reqWidth);

            res = Math.max(rw, rh);
        }
        return res;
    }

    /**
     * Decodes twice: first bounds only to choose inSampleSize, then the sampled bitmap. A missing
     * file or any exception gives null.
     */
    private Bitmap decodeSampled(String path, int width, int height) {
        try {
            final File f = new File(path);
            if (!f.exists()) {
                return null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = calculateSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            Log.i(logTag, "Path=" + path + "inSampleSize=" + options.inSampleSize);
            return BitmapFactory.decodeFile(path, options);
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }

        return null;
    }

    private Bitmap loadBitmap(String path, int width, int height) {
        return decodeSampled(path, width, height);
    }

    // Reads a private int size field of ImageView by reflection
    private static int getSiz(Object fromObject, String fieldName) {
        try {
            Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            int fieldValue = (Integer) field.get(fromObject);
            // Zero, negative values and Integer.MAX_VALUE all count as no size. A missing field or
            // a failed read also returns 0.
            if (0 < fieldValue && fieldValue < Integer.MAX_VALUE) {
                Log.e("TAG", "" + fieldValue);
                return fieldValue;
            }
        } catch (Exception e) {
        }
        return 0;
    }

    /**
     * Each dimension tries the view's measured size (skipped for WRAP_CONTENT), then the layout
     * param, then the reflected max field, then the screen size. Example: MATCH_PARENT before
     * layout has a measured 0 and a param of -1, so it ends at the max field or the screen width.
     */
    private Size computeTargetSize(ImageView image) {
        Size sz = new Size();

        DisplayMetrics displayMetrics = image.getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = image.getLayoutParams();
        int width = params.width == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : image.getWidth();
        if (width <= 0)
            width = params.width;
        if (width <= 0)
            width = getSiz(image, "mMaxWidth");
        if (width <= 0)
            width = displayMetrics.widthPixels;
        int height = params.height == ViewGroup.LayoutParams.WRAP_CONTENT ? 0 : image.getHeight();
        if (height <= 0)
            height = params.height;
        if (height <= 0)
            height = getSiz(image, "mMaxHeight");
        if (height <= 0)
            height = displayMetrics.heightPixels;

        sz.width = width;
        sz.height = height;

        return sz;
    }

    /**
     * The key and the file name are both the lowercased URL plus ".png". A name is passed, so
     * saveToDisk never reads its null url.
     */
    public void store(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            url = url.toLowerCase() + ".png";

            saveToDisk(null, bitmap, url);

            cacheBitmap(url, bitmap);
        }
    }

    /**
     * Removes the same lowercased ".png" key from memory and deletes the matching file.
     */
    public void evict(String url) {
        if (url != null) {
            url = url.toLowerCase() + ".png";
            if (memoryCache != null)
                memoryCache.remove(url);

            String cachePath = getCacheDirectory(appContext) + "/" + url;
            File file = new File(cachePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }


    /**
     * Returns the file name that serves as the key. An invalid URL is decoded as a local path.
     * Exceptions are swallowed, so a null url makes fileNameOf throw and null is returned.
     */
    public String request(String url, int width, int height) {
        String fileName = null;
        try {
            fileName = fileNameOf(url);
            if (fileName != null && !loadedNames.contains(fileName)) {
                LoadTask task = new LoadTask(url, isValidUrl(url), true, width, height);
                enqueue(task);
                loadedNames.add(fileName);
            }
        } catch (Exception e) {
        }
        return fileName;
    }

    /**
     * Lowercases the name and adds ".png", then tries memory before disk. A disk hit is decoded at
     * full size and is not put back into memory.
     */
    public Bitmap getCached(String name) {
        Bitmap result = null;
        if (name != null) {
            name = name.toLowerCase();
            String cachePath = getCacheDirectory(appContext) + "/" + name + ".png";
            String key = name + ".png";
            if (memoryCache != null)
                result = memoryCache.get(key);
            File file = new File(cachePath);
            if (result == null && file.exists()) {
                result = BitmapFactory.decodeFile(cachePath);
            }
        }
        return result;
    }

    /**
     * Uses the key as given, with no lowercasing or suffix.
     */
    public Bitmap peekMemory(String key) {
        if (memoryCache != null) {
            return memoryCache.get(key);
        }
        return null;
    }

    /**
     * Uses the app files directory. If that is empty or the context is null, it uses writable
     * external storage when it is mounted, keeps the empty path when it is mounted but not
     * writable, and uses "/mnt/sdcard" otherwise.
     */
    public String getCacheDirectory(Context context) {
        String cacheDirPath = "";
        try {
            cacheDirPath = context != null ? context.getFilesDir().getPath() : "";
            if (cacheDirPath == null || cacheDirPath.equals("")) {
                cacheDirPath = android.os.Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory().canWrite() ? Environment.getExternalStorageDirectory().getPath() : cacheDirPath : "/mnt/sdcard";
            }
        } catch (Exception e) {
            String msg = e.getMessage();
            msg.getClass();
        }
        return cacheDirPath;
    }

}
