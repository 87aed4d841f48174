/*
 * Collects setup-step entries in memory and appends them to a file on request. log stamps each
 * text with the current milliseconds and files it under the current step in a TreeMap. setStep
 * switches the step and records the switch, and startSendingLogs copies everything under the lock
 * before a worker thread appends it to setup.log. The public aliases split into entry writers,
 * which call log, and step changers, which call setStep, clearStep or reset; getInstance keeps one
 * shared logger.
 */
package app.wizard;

import android.content.Context;
import android.util.Log;

import app.openapi.OpenApiHelper;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Records what each setup step did (requests, answers, events), grouped by step number, and
 * writes the record to setup.log in the log directory given to init (the app's files folder when
 * the third argument is not a path). The screens reach it under several names; each name below
 * is either an entry of the current step or a change of step.
 */
public class SetupLogger {
    private static final String TAG = "SetupLogger";
    private static SetupLogger instance;
    private Context context;
    private OpenApiHelper client;
    private String logDir;
    /**
     * A TreeMap, so the file lists steps in ascending number, whatever order they were logged in.
     */
    private final TreeMap<Integer, List<String>> steps = new TreeMap<Integer, List<String>>();
    /**
     * Starts at 0: entries logged before any setStep, or after reset, land under step 0.
     */
    private int step;
    private Object controller;
    private volatile boolean sending;

    public SetupLogger(Context context, OpenApiHelper client, String logDir) {
        init(context, client, logDir);
    }

    /**
     * Only the first call's arguments are used; later calls return the same logger unchanged, so
     * init is the way to swap the context, client or directory.
     */
    public static synchronized SetupLogger getInstance(Context context, OpenApiHelper client, String logDir) {
        if (instance == null) instance = new SetupLogger(context, client, logDir);
        return instance;
    }

    public void init(Context context, OpenApiHelper client, String logDir) {
        // A null context keeps the previous one; the application context is stored so the logger
        // does not keep an activity alive.
        if (context != null) this.context = context.getApplicationContext();
        this.client = client;
        this.logDir = logDir;
    }

    public synchronized void log(String text) {
        List<String> list = steps.get(step);
        if (list == null) steps.put(step, list = new ArrayList<String>());
        // At step 3, log("scan") stores "<millis> scan", which the file later shows as "3 <millis>
        // scan".
        list.add(System.currentTimeMillis() + " " + text);
        Log.i(TAG, "step " + step + ": " + text);
    }

    public synchronized void setStep(int step) {
        this.step = step;
        // Logging the switch gives every step that is entered at least one entry.
        log("step");
    }

    /**
     * The current step stays the same; the next log under it starts a fresh list.
     */
    public synchronized void clearStep(int step) { steps.remove(step); }
    public synchronized void reset() { steps.clear(); step = 0; }
    public boolean isSending() { return sending; }

    /** Writes every step's entries to setup.log on a worker thread. */
    public void startSendingLogs() {
        final StringBuilder text = new StringBuilder();
        // The copy is taken under the lock so the worker reads a fixed string. Entries logged
        // afterwards wait for the next call, and nothing is cleared, so two calls write the
        // earlier entries twice into the appended file.
        synchronized (this) {
            for (Map.Entry<Integer, List<String>> e : steps.entrySet())
                for (String line : e.getValue()) text.append(e.getKey()).append(' ').append(line).append('\n');
        }
        // Only a path starting with / is used; a null or relative logDir falls back to the files
        // folder, which needs a non-null context.
        final File dir = logDir != null && logDir.startsWith("/") ? new File(logDir) : context.getFilesDir();
        // Set before the thread starts so isSending is true at once; the worker clears it even
        // after a write failure, because the catch only logs.
        sending = true;
        new Thread(new Runnable() {
            public void run() {
                try {
                    dir.mkdirs();
                    FileWriter w = new FileWriter(new File(dir, "setup.log"), true);
                    w.write(text.toString());
                    w.close();
                } catch (Exception e) {
                    Log.w(TAG, "startSendingLogs", e);
                }
                sending = false;
            }
        }).start();
    }

    // Entries of the current step.
    public void logEvent(String s) { log(s); }
    public void logMessage(String s) { log(s); }
    public void logDebug(String s) { log(s); }
    public void logConnection(String s) { log(s); }
    public void logCommand(String s) { log(s); }
    public void logAction(String s) { log(s); }
    public void logResult(String s) { log(s); }
    public void logValue(String s) { log(s); }
    public void logRequest(String s) { log(s); }
    public void recordResult(String s) { log(s); }
    public void recordRequest(String s) { log(s); }
    public void recordBody(String s) { log(s); }
    public void setAddress(String s) { log(s); }
    public void trackEvent(String s) { log(s); }
    /**
     * Unlike trackEvent(String), this overload changes the step.
     */
    public void trackEvent(int s) { setStep(s); }
    public void trackError(String s) { log(s); }
    public void showError(String s) { log(s); }
    /**
     * A failed entry gets a suffix: writeEntry("query", false) records "query (failed)".
     */
    public void writeEntry(String s, boolean ok) { log(s + (ok ? "" : " (failed)")); }
    public void setUrl(String s, boolean ok) { writeEntry(s, ok); }
    public void logUrl(String s, boolean ok) { writeEntry(s, ok); }
    public void recordResponse(String s, boolean ok) { writeEntry(s, ok); }
    public void logResponseBody(String s, boolean ok) { writeEntry(s, ok); }
    public void logDevices(Object devices) { log(String.valueOf(devices)); }
    public void logController(Object c) { log(String.valueOf(c)); }
    public void logReport(Object c) { log(String.valueOf(c)); }

    // Step changes.
    public void trackStep(int s) { setStep(s); }
    public void logStep(int s) { setStep(s); }
    public void setPage(int s) { setStep(s); }
    public void setPageId(int s) { setStep(s); }
    /**
     * logPowerState, recordStatus and logButtonClick take an int and change the step instead of
     * adding an entry.
     */
    public void logPowerState(int s) { setStep(s); }
    public void recordStatus(int s) { setStep(s); }
    public void logButtonClick(int s) { setStep(s); }
    public void clearLog(int s) { clearStep(s); }
    public void logInit() { reset(); }

    // The controller (DCP, HTTP or BLE) whose traffic the current step records.
    public void setController(Object c) { controller = c; log("controller " + c); }
    public void setDcpController(Object c) { setController(c); }
    public void attachScanner(Object c) { setController(c); }
    /**
     * Compared by reference: only the controller currently stored is cleared, and any other object
     * leaves it in place. Nothing is logged.
     */
    public void removeDcpListener(Object c) { if (controller == c) controller = null; }
    public void releaseDcp(Object c) { removeDcpListener(c); }
}
