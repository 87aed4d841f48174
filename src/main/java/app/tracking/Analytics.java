/*
 * Keeps one process-wide tracker, created lazily on the first getInstance call, and sends each
 * event to it on a new background thread. Construction picks a tracking id from the app's package
 * name, sets up the TrackerManager, and installs an ExceptionReporter as the default
 * uncaught-exception handler. sendEvent and logEvent pass their arguments unchanged to trackEvent.
 * Every getInstance call stores its Context statically, but only the context of the call that
 * constructs the instance reaches initGa.
 */
package app.tracking;

import android.content.Context;

import app.log.AppLog;
import tracker.DragDropListener;
import tracker.ExceptionReporter;
import tracker.MultiviewListenerHolder;
import tracker.TrackerManager;

public class Analytics {
    private final String logTag = "GATrackerUtil";
    private final String firstAppPackage = "com.example.appone";
    private final String secondAppPackage = "com.example.apptwo";
    private final String thirdAppPackage = "com.example.appthree";
    /**
     * Starts as the first id, and initGa overwrites it from the package name.
     */
    public static String trackingId = "UA-00000000-1";
    private static TrackerManager analytics;
    private static MultiviewListenerHolder tracker;
    private static Context appContext;
    private static Analytics instance = null;

    private Analytics() {
        initGa();
    }

    /**
     * The null test outside the lock skips locking once the instance exists. The second test
     * inside the lock keeps two racing threads from both constructing it.
     */
    public static Analytics getInstance(Context context) {
        appContext = context;
        if (instance == null) {
            synchronized (Analytics.class) {
                if (instance == null)
                    instance = new Analytics();
            }
        }
        return instance;
    }

    /**
     * A package matching none of the three names falls back to the first id. An exception is
     * logged and swallowed, and if it comes before the tracker is created, tracker stays null and
     * trackEvent sends nothing.
     */
    private void initGa() {
        try {
            String appPackage = appContext.getPackageName();

            if (appPackage.equals(firstAppPackage)) {
                trackingId = "UA-00000000-1";
            } else if (appPackage.equals(secondAppPackage)) {
                trackingId = "UA-00000000-2";
            } else if (appPackage.equals(thirdAppPackage)) {
                trackingId = "UA-00000000-3";
            } else {
                trackingId = "UA-00000000-1";
            }

            analytics = TrackerManager.getManager(appContext);
            tracker = analytics.newTracker(trackingId);
            analytics.setDispatchPeriod(600);
            analytics.setLogging(false);

            // The reporter is given the tracker, the handler that was the default until now, and
            // the context, and it then becomes the default handler for every thread.
            Thread.UncaughtExceptionHandler myHandler = new ExceptionReporter(tracker, Thread.getDefaultUncaughtExceptionHandler(), appContext);
            Thread.setDefaultUncaughtExceptionHandler(myHandler);
        } catch (Exception ex) {
            AppLog.logStageB(logTag, "initGa", "initGa exception");
            ex.printStackTrace();
        }
    }

    /**
     * Copies the arguments into final locals for the anonymous Runnable and starts one thread per
     * event, so the caller never waits on the send. The null check on tracker runs on that new
     * thread.
     */
    public void trackEvent(String category, String action, String label, long value) {
        try {
            final String action_t = action;
            final String label_t = label;
            final String category_t = category;
            final long value_t = value;

            Thread newThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (tracker == null) {
                        return;
                    }

                    // Builds the event with the category, action, label and value and hands it to
                    // the tracker.
                    tracker.send(new DragDropListener()
                            .setCategory(category_t).setAction(action_t)
                            .setLabel(label_t).setValue(value_t).build());
                }
            });

            newThread.start();
        } catch (Exception ex) {
            AppLog.logStageB(logTag, "trackEvent", "trackEvent exception, action=" + action);
            ex.printStackTrace();
        }
    }

    /** The names the launch screen, router and login pages use for trackEvent. */
    public void sendEvent(String category, String action, String label, long value) {
        trackEvent(category, action, label, value);
    }

    public void logEvent(String category, String action, String label, long value) {
        trackEvent(category, action, label, value);
    }
}
