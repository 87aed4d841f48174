/*
 * Runs a bound Android service that fills a local EventDatabase with camera events, recording
 * timelines and snapshot images. The data comes either from a cloud API through OpenApiHelper or
 * from a router's local recording interface through RecordingManager. Clients bind, register a
 * reply Messenger (what 11) and send requests to IncomingHandler. A cloud query (what 13) uses the
 * token and site from what 18, because triggerGetEvent builds the account from them at call time.
 * Each id gets one EventQueryTask in eventTasks or one LocalEventTask in localTasks, and results
 * go back to every registered client as messages while a notification tracks activity.
 */
package com.drarano.mydlink.service;

import app.event.EventResult;
import app.log.AppLog;
import app.model.EntryList;
import app.model.ScheduleBoard;
import app.model.SessionRecord;
import app.model.UploadTask;
import app.net.ServerConfig;
import app.openapi.ApiCallback;
import app.openapi.Digest;
import app.openapi.OpenApiHelper;
import app.openapi.OpenApiUtils;
import app.openapi.UserAccount;
import app.recording.RecordingClient;
import app.recording.RecordingManager;
import app.recording.RecordingResult;
import eventdb.EventDatabase;
import eventdb.EventItem;
import eventdb.TimelineItem;

import com.drarano.mydlink.R;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

/**
 * The task lists, the client list and the paths live on the service instance and are shared by the
 * inner task classes. Those classes call back into the service's send, save and notification
 * methods.
 */
public class GetEventService extends Service {
    String tag = "GetEventService";
    String filesPath;
    String cachePath;
    /**
     * Directory for downloaded snapshot images. It is also passed to each EventQueryTask as
     * PollConfig.status and returned to clients for what 17.
     */
    String nvrPath;

    NotificationManager notificationManager;
    /**
     * A fixed id, so showNotification replaces a single entry and cancel removes it. onCreate
     * cancels it first to clear one left from an earlier run of the service.
     */
    private int notificationId = 1999;
    /**
     * Notification texts are filled in onCreate; only the title is read from a string resource.
     */
    String appName;
    String title ;
    String contentText;
    String bigText ;

    /**
     * Holds the one OpenApiHelper controller built in triggerGetEvent. Every EventQueryTask copies
     * this same controller into its own PollConfig, so all cloud tasks and snapshot downloaders
     * register their callbacks on it.
     */
    PollConfig deviceContext;
    /**
     * Cloud query tasks (EventQueryTask), kept to one per mydlink id by triggerGetEvent.
     */
    private List eventTasks = new ArrayList();
    /**
     * Router-side tasks (LocalEventTask), kept to one per mydlink id by triggerGetLocalEvent.
     */
    private List localTasks = new ArrayList();
    /**
     * Recreated on every trigger call and read by the tasks and download callbacks when they save;
     * set to null in onDestroy.
     */
    EventDatabase eventDb;


    // OpenApi
    UserAccount apiClient;
    /**
     * Set only by message 18 and copied into a new UserAccount each time triggerGetEvent runs.
     */
    String userToken;
    String apiSite;

    int retryCount = 0;

    /**
     * Dispatches client requests by msg.what. The no-argument Handler binds to the looper of the
     * thread that constructs the service, so requests are handled one at a time on that thread.
     */
    class IncomingHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 11://registerClient
                    registerClient(msg);
                    break;
                case 12: //unregisterClient
                    // Removal matches the same Messenger object that was registered as replyTo; a
                    // Messenger that is not in the list changes nothing.
                    if (clients != null && msg.replyTo != null)
                        clients.remove(msg.replyTo);
                    break;
                case 15:
                    AppLog.logStageA(tag, "IncomingHandler", "----MSG_STOP---");
                    // Stops every cloud task; stopEvent does not touch router tasks in localTasks.
                    stopEvent("");
                    break;
                case 14:
                    AppLog.logStageA(tag, "IncomingHandler", "----MSG_STOP---");
                    // An absent or empty id is ignored here, because stopEvent treats an empty
                    // string as "stop all".
                    if (msg.getData() != null) {
                        String szMydlinkID = msg.getData().getString("MydlinkID");
                        if (szMydlinkID != null && !szMydlinkID.isEmpty()) {
                            stopEvent(szMydlinkID);
                        }
                    }
                    break;
                case 16:
                    AppLog.logStageA(tag, "IncomingHandler", "----MSG_GET_STATUS---");
                    if (msg.getData() != null) {
                        String szMydlinkID = msg.getData().getString("MydlinkID");
                        int nType = msg.getData().getInt("EventType");
                        if (szMydlinkID != null) {
                            // The default answer for an event type other than 0 or 993. It is also
                            // the value both getters return while the matching task is in
                            // progress.
                            int retStatus = 992;
                            if (nType == 0) {
                                retStatus = getEventStatus(szMydlinkID);
                            } else if (nType == 993) {
                                retStatus = getLocalEventStatus(szMydlinkID);
                            }
                            sendStatusToClients(34, szMydlinkID, retStatus);
                        }
                    }
                    // Refreshed even when the bundle carried no id, so the notification follows
                    // task state after any status poll.
                    refreshNotification();
                    break;
                case 13:
                    AppLog.logStageA(tag, "IncomingHandler", "----MSG_GET_EVENT---");
                    if (msg.getData() != null) {
                        String szMydlinkID = msg.getData().getString("MydlinkID");
                        // The plan becomes PollConfig.intervalSeconds; triggerGetEvent replaces 0
                        // with 7.
                        int nPlanDay = msg.getData().getInt("Plan");
                        int nType = msg.getData().getInt("EventType");

                        // Defaults used when the bundle carries no router data; cloud requests
                        // always keep them.
                        long nEventFrom = 0;
                        long nEventTo = 0;
                        String szIP = "";
                        int nPort = 80;
                        String szUser = "admin";
                        String szPwd = "";
                        boolean bHTTPS = false;

                        boolean bOK = true;

                        // Type 0 is a cloud request. Its range comes from StartTime/EndTime, and
                        // the type is rewritten to 995 so the request is routed to triggerGetEvent
                        // below.
                        if ( nType == 0 ) {
                            nEventFrom = msg.getData().getLong("StartTime");
                            nEventTo = msg.getData().getLong("EndTime");
                            nType= 995 ;
                        }
                        else  if ( nType == 993 || nType == 994 ) {
                            nEventFrom = msg.getData().getLong("EventFrom");
                            nEventTo = msg.getData().getLong("EventTo");
                            szIP = msg.getData().getString("RouterIP");
                            nPort = msg.getData().getInt("RouterPort");
                            String sUser = msg.getData().getString("RouterID");
                            szPwd = msg.getData().getString("RouterPassword");
                            bHTTPS =  msg.getData().getBoolean("RouterHTTPS");

                            if ( szIP ==  null )
                                bOK = false;
                            if ( sUser != null )
                                szUser = sUser;
                        }

                        // Any other event type also reaches triggerGetEvent, with a range of 0 to
                        // 0.
                        if (szMydlinkID != null && bOK == true ) {
                            EventRequest request = new EventRequest();
                            request.setMydlinkId(szMydlinkID);
                            request.plan = nPlanDay;
                            request.routerIp = szIP;
                            request.routerPort = nPort;
                            request.userName = szUser;
                            request.routerPassword = szPwd;
                            request.eventType = nType;
                            request.routerHttps = bHTTPS;
                            request.setStartTime(nEventFrom);
                            request.setEndTime(nEventTo);

                            if ( nType == 993 || nType == 994 ) {
                                triggerGetLocalEvent(request);
                            } else {
                                triggerGetEvent(request);
                            }
                        } else {
                            // A missing id or router address is still answered with what 31, under
                            // an empty or the given id, so the client gets a reply.
                            if ( szMydlinkID == null)
                                szMydlinkID = "";
                            sendEventMessage(31, szMydlinkID);
                        }
                    }
                    break;
                case 17:
                    AppLog.logStageA(tag, "IncomingHandler", "----MSG_GET_IMAGE_PATH---");
                    // Replies with nvrPath so clients can read the saved snapshot files from it.
                    sendImagePath(17, nvrPath);
                    break;
                case 18:
                    AppLog.logStageA(tag, "IncomingHandler", "----MSG_SEND_OPENAPI_INFO---");
                    if (msg.getData() != null) {
                        // Token and site are only stored here; they take effect at the next cloud
                        // trigger.
                        userToken = msg.getData().getString("UserToken");
                        apiSite = msg.getData().getString("ApiSite");
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }

    /**
     * Reply Messengers of registered clients. Each send method drops a client whose send throws
     * RemoteException.
     */
    ArrayList clients = new ArrayList();
    /**
     * The binder handed out by onBind; every bound client talks to the same IncomingHandler.
     */
    final Messenger messenger = new Messenger(new IncomingHandler());

    /**
     * Derives the app-private paths. Here only the parent _cnvr directory is created, because
     * mkdir makes one level at a time. onCreate then creates nvr inside it, and that order matters
     * since mkdir fails when the parent is missing.
     */
    void initPaths(Context context) {
        filesPath = context.getFilesDir().getPath();
        cachePath = context.getCacheDir().getPath();

        String szPath = context.getFilesDir().getPath() + "/_cnvr";
        String szImagePath = szPath + "/nvr";
        File cache = new File(szPath);
        if (!cache.exists() || cache.isFile())
            cache.mkdir();
        nvrPath = szImagePath;

        if ( nvrPath.isEmpty())
        {
            nvrPath = Environment.getDownloadCacheDirectory() + "/CNVR/NVR";
        }
    }

    @Override
    public void onCreate() {
        AppLog.logStageA(tag, "onCreate", "----------------class GetEventService ------onCreate-------");
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        deviceContext = new PollConfig();

        notificationManager.cancel(notificationId);

        Resources res = getResources();
        appName = "mydlink";
        title = "mydlink";
        contentText = "Update Event List from Cloud NVR";
        bigText = "Update Event List from Cloud NVR";
        // The defaults above stay in place if the resource lookup throws.
        if (res != null) {
            try {
                appName = "mydlink";
                title = res.getString(R.string.notif_title);
                contentText = "Updating event list from Cloud Recorder";
                bigText = "Updating event list from Cloud Recorder";
            } catch (Exception e) {
                AppLog.logStageB(tag, "onCreate", e.getMessage());
            }
        }

        initPaths(getApplicationContext());
        // Created after initPaths has made its parent directory.
        File dir = new File(nvrPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        AppLog.logStageA(tag, "onBind", "----------------class GetEventService ------onBind-------");
        return messenger.getBinder();
    }

    @Override
    public void onDestroy() {
        // stopEvent("") ends with refreshNotification. The notification can therefore be posted
        // again if a LocalEventTask still reports running.
        notificationManager.cancel(notificationId);
        stopEvent("");
        deviceContext = null;
        eventDb = null;
    }

    /**
     * Adds the reply Messenger only once. A repeated registration is ignored, so a client receives
     * one copy of each broadcast.
     */
    public void registerClient(Message msg) {
        if (msg == null || msg.replyTo == null) {
            return;
        }
        if (!clients.contains(msg.replyTo)) {
            clients.add(msg.replyTo);
        }
    }

    /**
     * Sends what msgID with the id, a status code and a text to every client. The loop runs from
     * the end, so removing a dead client at index i does not shift the clients still to be
     * visited.
     */
    public void sendErrorToClients(int msgID, String MydlinkID, int nErrorCode, String szErrorMessage) {
        Message msg;
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                msg = Message.obtain(null, msgID);
                Bundle b = new Bundle();
                b.putString("MydlinkID", MydlinkID);
                b.putString("ErrorMessage", szErrorMessage);
                b.putInt("ErrorCode", nErrorCode);
                msg.setData(b);
                ((Messenger) clients.get(i)).send(msg);
            } catch (RemoteException e) {
                AppLog.logStageB(tag, "sendERRtoClients", e.getMessage());
                clients.remove(i);
            }
        }
    }

    /**
     * The same broadcast without a message text. Tasks use it with what 33 and code 61 for
     * timeouts and for follow-up requests that fail to build.
     */
    public void sendErrorWithCode(int msgID, String MydlinkID, int nErrorCode) {
        Message msg;
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                msg = Message.obtain(null, msgID);
                Bundle b = new Bundle();
                b.putString("MydlinkID", MydlinkID);
                b.putInt("ErrorCode", nErrorCode);
                msg.setData(b);
                ((Messenger) clients.get(i)).send(msg);
            } catch (RemoteException e) {
                AppLog.logStageB(tag, "sendERRtoClients2", e.getMessage());
                clients.remove(i);
            }
        }
    }

    /**
     * Broadcasts a task status for one id, as computed by getEventStatus or getLocalEventStatus
     * (991 or 992).
     */
    public void sendStatusToClients(int msgID, String MydlinkID, int nStatus) {
        Message msg;
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                msg = Message.obtain(null, msgID);
                Bundle b = new Bundle();
                b.putString("MydlinkID", MydlinkID);
                b.putInt("Status", nStatus);
                msg.setData(b);
                ((Messenger) clients.get(i)).send(msg);
            } catch (RemoteException e) {
                AppLog.logStageB(tag, "sendMSGtoClients2", e.getMessage());
                clients.remove(i);
            }
        }
    }

    /**
     * This broadcast carries no id, so every client receives the image directory.
     */
    public void sendImagePath(int msgID, String szPath) {
        Message msg;
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                msg = Message.obtain(null, msgID);
                Bundle b = new Bundle();
                b.putString("ImagePath", szPath);
                msg.setData(b);
                ((Messenger) clients.get(i)).send(msg);
            } catch (RemoteException e) {
                AppLog.logStageB(tag, "sendMSGtoClients3", e.getMessage());
                clients.remove(i);
            }
        }
    }

    /**
     * Sends a completion or refusal notice with zero start and end and an empty quota array.
     * Receivers can read the same keys as for what 37.
     */
    public void sendEventMessage(int msgID, String MydlinkID) {
        sendTimeRangeToClients(msgID, MydlinkID, 0L, 0L, new long[0]);
    }

    /**
     * Builds a fresh Message and Bundle for each client instead of sharing one.
     */
    public void sendTimeRangeToClients(int msgID, String MydlinkID, long start, long end, long[] eventQuotaFull) {
        Message msg;
        for (int i = clients.size() - 1; i >= 0; i--) {
            try {
                msg = Message.obtain(null, msgID);
                Bundle b = new Bundle();
                b.putString("MydlinkID", MydlinkID);
                b.putLong("StartTime", start);
                b.putLong("EndTime", end);
                b.putLongArray("EventQuotaFull", eventQuotaFull);
                msg.setData(b);
                ((Messenger) clients.get(i)).send(msg);
            } catch (RemoteException e) {
                AppLog.logStageB(tag, "sendMSGtoClients", e.getMessage());
                clients.remove(i);
            }
        }
    }


    /**
     * Stops cloud tasks only. A null id does nothing, and an empty id cancels every EventQueryTask
     * with its snapshot downloads and empties the list. Any other id cancels and removes the first
     * task whose id matches; an unknown id only refreshes the notification.
     */
    public void stopEvent(String szMydlinkID) {
        if (szMydlinkID == null)
            return;

        boolean bAll = szMydlinkID.length() == 0;
        if (bAll) {
            for (int i = 0; i < eventTasks.size(); i++) {
                EventQueryTask pTask = (EventQueryTask) eventTasks.get(i);
                pTask.cancelAndClear();
            }
            eventTasks.clear();
        } else {
            int nIndex = -1;
            for (int i = 0; i < eventTasks.size(); i++) {
                EventQueryTask pTask = (EventQueryTask) eventTasks.get(i);
                String szKey = pTask.getMydlinkId();
                if (szKey != null && szKey.compareTo(szMydlinkID) == 0) {
                    nIndex = i;
                    pTask.cancelAndClear();
                    break;
                }
            }

            // The removal happens after the loop, so the list is not changed while it is being
            // scanned.
            if (nIndex > -1 && nIndex < eventTasks.size()) {
                eventTasks.remove(nIndex);
            }
        }
        refreshNotification();
    }

    /**
     * Starts or restarts the cloud query for evt.mydlinkId and returns false only for a null or
     * empty id. Each call rebuilds eventDb and the account from userToken and apiSite, so those
     * must have been sent (what 18) beforehand.
     */
    public boolean triggerGetEvent(EventRequest evt) {
        boolean bTask = false;

        eventDb = new EventDatabase(getApplicationContext());

        apiClient = new UserAccount();
        apiClient.setUserToken(userToken);
        apiClient.setApiSite(apiSite);

        // The controller is built once per service lifetime. Its edition is chosen from the
        // package name, and any unrecognised package gets lite retail.
        if (deviceContext.controller == null) {
            String packageName = getPackageName();
            OpenApiHelper.AppEdition appVersion = OpenApiHelper.AppEdition.LITE_RETAIL;
            if (packageName.compareToIgnoreCase("com.drarano.mydlinkplus") == 0)
                appVersion = OpenApiHelper.AppEdition.PLUS_RETAIL;
            else if (packageName.compareToIgnoreCase("com.drarano.mydlinkbaby") == 0)
                appVersion = OpenApiHelper.AppEdition.BABYCAM_RETAIL;
            deviceContext.controller = new OpenApiHelper(getApplicationContext(), appVersion);
        }
        // The account is set on every call, so a token received after the controller was built is
        // still used.
        deviceContext.controller.setAccount(apiClient);


        if (evt.mydlinkId == null || evt.mydlinkId.length() == 0) {
            return bTask;
        }
        // A plan of 0 means the default of 7, which is stored as intervalSeconds in the task's
        // config.
        if (evt.plan == 0)
            evt.plan = 7;
        if (eventTasks == null)
            eventTasks = new ArrayList();

        EventQueryTask getEvents = null;
        for (int i = 0; i < eventTasks.size(); i++) {
            EventQueryTask pTask = (EventQueryTask) eventTasks.get(i);
            String szKey = pTask.getMydlinkId();
            if (szKey != null && szKey.compareTo(evt.mydlinkId) == 0) {
                getEvents = pTask;
                break;
            }
        }

        // No task exists yet for this id, so one is created that writes images to nvrPath and is
        // then started. It is listed even if startQuery refused, so later status polls find it.
        if (getEvents == null) {
            PollConfig context = new PollConfig();
            context.controller = deviceContext.controller;
            context.deviceId = evt.mydlinkId;
            context.status = nvrPath;
            context.intervalSeconds = evt.plan;
            getEvents = new EventQueryTask(context, evt.getStartTime(), evt.getEndTime());
            getEvents.startQuery();
            eventTasks.add(getEvents);
        } else {
            // isActive requires bStopFlag to be false, and isStopped returns true exactly then. An
            // active task for this id therefore keeps running, and the new request is answered
            // with what 31.
            if (getEvents.isActive()) {
                if (!getEvents.isStopped()) {
                    getEvents.startQuery();
                } else {
                    AppLog.logStageA(tag, "TriggerGetEvent", "getEventCtrl.isRunning() ==  false");
                    sendEventMessage(31, evt.mydlinkId);
                }
            } else {
                // A task that is not active (stopped, or with a snapshot download still running)
                // is stopped and replaced by a new task over the new range. stopQuery leaves the
                // old task's downloaders running.
                getEvents.stopQuery();
                eventTasks.remove(getEvents);

                PollConfig context = new PollConfig();
                context.controller = deviceContext.controller;
                context.deviceId = evt.mydlinkId;
                context.status = nvrPath;
                context.intervalSeconds = evt.plan;
                getEvents = new EventQueryTask(context, evt.getStartTime(), evt.getEndTime());
                getEvents.startQuery();

                eventTasks.add(getEvents);
            }
        }

        refreshNotification();
        return true;
    }

    /**
     * The router-side counterpart of triggerGetEvent. It also rebuilds eventDb, needs no cloud
     * account, and keeps one LocalEventTask per id.
     */
    public boolean triggerGetLocalEvent(EventRequest evt) {
        boolean bTask = false;
        eventDb = new EventDatabase(getApplicationContext());

        if (evt.mydlinkId == null || evt.mydlinkId.length() == 0) {
            return bTask;
        }
        if (localTasks == null)
            localTasks = new ArrayList();


        LocalEventTask getLocal = null;

        for (int i = 0; i < localTasks.size(); i++) {
            LocalEventTask localTask = (LocalEventTask) localTasks.get(i);
            String szKey = localTask.getMydlinkId();
            if (szKey != null && szKey.compareTo(evt.mydlinkId) == 0) {
                getLocal = localTask;
                break;
            }
        }

        // start3 sends the first router request, and the task is listed before any response
        // arrives.
        if (getLocal == null) {
            getLocal = new LocalEventTask(evt);
            getLocal.start3();
            localTasks.add(getLocal);
        } else {
            // isRunning is true from start3 until stop. A request for an id whose task is still
            // working is answered with what 31 and is not queued.
            if (getLocal.isRunning()) {
                AppLog.logStageA(tag, "TriggerGetLocalEvent", "mGetLocalEventCtrlList.isRunning() ==  false");
                sendEventMessage(31, evt.mydlinkId);
            } else {
                // stop only clears the flag; the finished task is dropped and a fresh one is built
                // from the new request's router settings.
                getLocal.stop();
                localTasks.remove(getLocal);
                getLocal = new LocalEventTask(evt);

                getLocal.start3();
                localTasks.add(getLocal);
            }
        }

        refreshNotification();
        return true;
    }

    /**
     * Returns 992 when the task for the id has bStopFlag false, since isStopped returns
     * !bStopFlag. It returns 991 when that task has stopped, when no task matches, or when the id
     * is null.
     */
    private int getEventStatus(String szMydlinkID) {
        if (szMydlinkID != null) {
            for (int i = 0; i < eventTasks.size(); i++) {
                EventQueryTask pTask = (EventQueryTask) eventTasks.get(i);
                String szKey = pTask.getMydlinkId();
                if (szKey != null && szKey.compareTo(szMydlinkID) == 0) {
                    if (pTask.isStopped()) {
                        return 992;
                    }
                    return 991;
                }
            }
            return 991;
        }
        return 991;
    }

    /**
     * Returns 992 while the matching LocalEventTask's flag is set (from start3 until stop), else
     * 991; unknown and null ids also give 991.
     */
    private int getLocalEventStatus(String szMydlinkID) {
        if (szMydlinkID != null) {
            for (int i = 0; i < localTasks.size(); i++) {
                LocalEventTask pTask = (LocalEventTask) localTasks.get(i);
                String szKey = pTask.getMydlinkId();
                if (szKey != null && szKey.compareTo(szMydlinkID) == 0) {
                    if (pTask.isRunning()) {
                        return 992;
                    }
                    return 991;
                }
            }
            return 991;
        }
        return 991;
    }

    /**
     * Shows the notification if any cloud task is active or any router task is running, and
     * cancels it otherwise. A cloud task counts as active when its query runs and no snapshot
     * download is in progress, so the notification is cleared once only downloads remain.
     */
    private void refreshNotification() {
        boolean bStart = false;
        if (eventTasks != null) {
            for (int i = 0; i < eventTasks.size(); i++) {
                EventQueryTask pTask = (EventQueryTask) eventTasks.get(i);
                if (pTask.isActive()) {
                    bStart = true;
                    break;
                }
            }
        }

        if (localTasks != null) {
            for (int i = 0; i < localTasks.size(); i++) {
                LocalEventTask pTask = (LocalEventTask) localTasks.get(i);
                if (pTask.isRunning()) {
                    bStart = true;
                    break;
                }
            }
        }

        if ( bStart )
            showNotification();
        else
            notificationManager.cancel(notificationId);
    }

    // Converts an Integer, Long or numeric String to a number; anything else is 0.
    private Number toNumber(Object obj) {
        Integer zero = 0;
        if (obj != null) {
            if (obj instanceof Integer) {
                return (Integer) obj;
            }
            if (obj instanceof Long) {
                return (Long) obj;
            }
            if (obj instanceof String) {
                // A String is parsed as a decimal int, so text such as "abc" or a value beyond the
                // int range throws NumberFormatException instead of giving 0.
                return Integer.valueOf((String) obj);
            }
        }
        return zero;
    }

    /**
     * Posts under the fixed notificationId, so repeated calls update one entry.
     * setAutoCancel(false) keeps the entry when it is tapped.
     */
    private void showNotification() {
        final Notification notification = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.mydlink_small)
                .setContentTitle(title)
                .setAutoCancel(false)
                .setContentText(contentText)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setTicker(bigText)
                .build();

        if (notificationManager != null) {
            notificationManager.notify(notificationId, notification);
        }
    }

    /**
     * Request parameters copied out of a what 13 bundle. mydlinkId is the string key used to match
     * tasks, and deviceId is its numeric form for the router API.
     */
    class EventRequest {
        public String mydlinkId;
        public int deviceId;
        public int plan;
        public String routerIp;
        public int routerPort;
        public String userName;
        public String routerPassword;
        public boolean routerHttps;
        public int eventType;

        public String startTimeText;
        public String endTimeText;
        public long startTime;
        public long endTime;


        public long getEndTime() {
            return endTime;
        }

        public long getStartTime() {
            return startTime;
        }

        /**
         * deviceId stays 0 when the id is not a decimal int, for example "abc"; the failure is
         * only logged.
         */
        public void setMydlinkId(String mydlinkId) {
            this.mydlinkId = mydlinkId;
            try {
                this.deviceId = Integer.parseInt(mydlinkId);
            } catch (Exception e) {
                AppLog.logStageB(tag, "setMydlinkID", e.getMessage());
            }
        }

        public void setEndTime(long endTime) {
            this.endTime = endTime;
            try {
                this.endTimeText = String.valueOf(endTime);
            } catch (Exception e) {
                AppLog.logStageB(tag, "setnEndTime", e.getMessage());
            }
        }

        /**
         * The text forms of start and end feed start3, which shortens a 13-digit value to 10
         * digits.
         */
        public void setStartTime(long startTime) {
            this.startTime = startTime;
            try {
                this.startTimeText = String.valueOf(startTime);
            } catch (Exception e) {
                AppLog.logStageB(tag, "setnStartTime", e.getMessage());
            }
        }
    }


    /**
     * Runs one cloud query for one device over nEventStartTime to nEventEndTime. It requests event
     * pages, then the recording timeline, then the event quota, and each answer arrives through
     * onApiResult on the shared controller. A range that crosses UTC midnight is split there
     * through nNeedStartTime and nNeedEndTime, and the second part is queried afterwards.
     * Collected events and ranges are saved at the end, and the events are handed to a
     * SnapshotDownloader.
     */
    private class EventQueryTask implements ApiCallback {
        PollConfig context;

        /**
         * Split state set by split_event_time_to_mutli_day. nNeedEndTime ends the first part and
         * nNeedStartTime begins the second; a value of 0 means no split is pending.
         */
        private long nNeedStartTime = 0;
        private long nNeedEndTime = 0;
        private long nEventStartTime;
        private long nEventEndTime;
        /**
         * Requests this task has submitted and not yet seen answered. onApiResult ignores any
         * response whose task is not in this list, because other tasks share the controller's
         * callbacks.
         */
        public List aSubmit = new ArrayList();
        /**
         * SnapshotDownloader instances started by finish3 through getImage.
         */
        private List decoders = new ArrayList();

        /**
         * timerTask is posted after each follow-up request, and each accepted response removes it
         * first.
         */
        Handler handler = new Handler();
        protected Runnable timerTask = new TimeoutRunnable();
        /**
         * 100 s for the quota request and 15 s for the other follow-ups.
         */
        final int longTimeout = 1000 * 100;
        final int timeout = 1000 * 15;
        /**
         * true until startQuery runs and true again after stopQuery. isStopped and isActive read
         * it inverted.
         */
        boolean bStopFlag = true;

        /**
         * Only its mydlinkId is used, to address completion messages.
         */
        EventResult eventResult = new EventResult();

        /**
         * Creates the image directory named by context.status if it is missing, and sets
         * intervalSeconds to 7 when it is 0.
         */
        public EventQueryTask(PollConfig context, long nEventStartTime, long nEventEndTime) {
            this.context = context;
            File cache = new File(context.status);
            if (!cache.exists()) {
                cache.mkdir();
            }

            if (this.context.intervalSeconds == 0) {
                this.context.intervalSeconds = 7;
            }
            this.nEventStartTime = nEventStartTime;
            this.nEventEndTime = nEventEndTime;
        }

        /**
         * Compares the UTC day-of-month of both instants. For example, 3,600,000 and 90,000,000 ms
         * lie one UTC day apart and give different days, while two instants within the same UTC
         * day compare equal.
         */
        private boolean isDifferentDay(long l0, long l1) {
            Calendar cal0 = Calendar.getInstance();
            Calendar cal1 = Calendar.getInstance();
            cal0.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal1.setTimeZone(TimeZone.getTimeZone("UTC"));
            cal0.setTimeInMillis(l0);
            cal1.setTimeInMillis(l1);
            return cal0.get(Calendar.DATE) != cal1.get(Calendar.DATE);
        }

        /**
         * Returns false when the config lacks a controller or id, when start is after end (after
         * sending what 31), or when building the request throws. Otherwise it registers for
         * callbacks, clears bStopFlag and submits the first event-of-device page, newest first.
         */
        public boolean startQuery() {
            if (!canStart()) {
                return false;
            }

            if (aSubmit == null)
                aSubmit = new ArrayList();
            else
                aSubmit.clear();

            // Paired with unregisterCallback in stopQuery.
            context.controller.registerCallback(this);
            eventResult.mydlinkId = context.deviceId;
            bStopFlag = false;

            try {
                String szStartTime = String.valueOf(nEventStartTime);
                String szEndTime = String.valueOf(nEventEndTime);
                if (szStartTime.isEmpty() && szEndTime.isEmpty()) {
                    szEndTime = Digest.currentTimeSeconds() + "000";
                    long lTemp = Long.parseLong(szEndTime);
                    lTemp -= 1000 * 60 * 60 * 24;     // one day
                    szStartTime = String.valueOf(lTemp);
                }

                Format formatter = DateFormat.getDateTimeInstance();
                String szTemp = formatter.format(nEventStartTime);
                AppLog.logStageA(tag, "startAction", "" + "startTime = " + szTemp + " (" + nEventStartTime + ")");
                szTemp = formatter.format(nEventEndTime);
                AppLog.logStageA(tag, "startAction", "" + "endTime   = " + szTemp + " (" + nEventEndTime + ")");

                // An inverted range stops the task at once and reports completion with what 31.
                if (nEventStartTime > nEventEndTime)
                {
                    bStopFlag = true;
                }

                if (bStopFlag) {
                    stopQuery();
                    sendEventMessage(31, eventResult.mydlinkId);
                    return false;
                }

                // Sets nNeedStartTime and nNeedEndTime when the range crosses UTC midnight.
                split_event_time_to_mutli_day(nEventStartTime, nEventEndTime);

                AsyncTask musSubmit = null;
                if (nNeedEndTime != 0)
                {
                    // the first query stops at the end of the first day
                    musSubmit = context.controller.queryEventOfDevice(context.deviceId, szStartTime, String.valueOf(nNeedEndTime), OpenApiHelper.SortOrder.DESC, Integer_queryEventOfDevice);
                    // Reset here, but nNeedStartTime stays set and drives the second-day event
                    // query in onApiResult.
                    nNeedEndTime = 0;
                } else {
                    musSubmit = context.controller.queryEventOfDevice(context.deviceId, szStartTime, szEndTime, OpenApiHelper.SortOrder.DESC, Integer_queryEventOfDevice);
                }

                // A null task means nothing was submitted. bStopFlag makes the task inactive,
                // though the method still returns true.
                if (musSubmit != null) {
                    aSubmit.add(musSubmit);
                } else {
                    bStopFlag = true;
                }
            } catch (Exception e) {
                AppLog.logStageB(tag, "startAction", e.getMessage());
                bStopFlag = true;
                return false;
            }

            return true;
        }

        /**
         * Sets the stop flag, refreshes the notification, cancels the pending timeout, forgets
         * submitted tasks so removeTask ignores late responses, and unregisters from the
         * controller. Downloaders are left running; cancelAndClear stops them too.
         */
        public void stopQuery()
        {
            AppLog.logStageA(tag, "stopAction", "----stopAction--");
            bStopFlag = true;
            refreshNotification();
            handler.removeCallbacks(timerTask);
            aSubmit.clear();
            context.controller.unregisterCallback(this);
        }

        /**
         * Used by stopEvent; unlike stopQuery it also stops every downloader this task started.
         */
        public void cancelAndClear() {
            stopQuery();
            if (decoders != null) {
                for (int i = 0; i < decoders.size(); ++i) {
                    ((SnapshotDownloader) decoders.get(i)).stop();
                }
                decoders.clear();
            }
        }

        /**
         * Starts snapshot downloads when events were collected, then stops the query and reports
         * what 31. getImage empties eventInfos, so the events are handed over only once.
         */
        protected void finish3() {
            if (eventInfos.size() > 0)
                getImage();
            stopQuery();
            sendEventMessage(31, eventResult.mydlinkId);
        }

        private boolean canStart() {
            if (context == null || context.controller == null || context.deviceId == null || context.deviceId.length() == 0)
                return false;
            return true;
        }

        /**
         * True when any downloader this task started still runs, which keeps isActive false during
         * downloads.
         */
        private boolean hasDownloading() {
            if (decoders == null)
                return false;

            boolean bStart = false;
            for (int i = 0; i < decoders.size(); ++i) {
                SnapshotDownloader decode = (SnapshotDownloader) decoders.get(i);
                if (decode.isRunning()) {
                    bStart = true;
                }
            }
            return bStart;
        }

        /**
         * Drops downloaders that report not running, then starts a new one on eventInfos. addItems
         * wraps every event before eventInfos is cleared.
         */
        private boolean getImage() {
            if (decoders == null) {
                decoders = new ArrayList();
            }
            for (int i = 0; i < decoders.size(); i++) {
                SnapshotDownloader decode = (SnapshotDownloader) decoders.get(i);
                if (decode.isRunning() == false) {
                    decode.stop();
                    try {
                        decoders.remove(i);
                    } catch (Exception e) {
                        AppLog.logStageB(tag, "getImage", e.getMessage());
                    }
                }
            }

            SnapshotDownloader getList = new SnapshotDownloader(context);
            getList.start(eventInfos);
            decoders.add(getList);
            eventInfos.clear();
            return true;
        }

        public String getMydlinkId() {
            return context.deviceId;
        }

        /**
         * Returns true while bStopFlag is false, that is, while the query is in progress;
         * getEventStatus maps true to 992.
         */
        public boolean isStopped() {
            return (!bStopFlag);
        }

        /**
         * True only when the query is in progress and no snapshot download is running.
         */
        public boolean isActive() {
            return ((!bStopFlag) && (!hasDownloading()));
        }

        /**
         * Removes the first submitted task equal to o and returns true. It returns false when o is
         * null or was not submitted by this task.
         */
        boolean removeTask(Object o) {
            if (o == null)
                return false;

            boolean bRemove = false;
            for (int i = 0; i < aSubmit.size(); i++) {
                Object obj = aSubmit.get(i);
                if (obj.equals(o)) {
                    aSubmit.remove(i);
                    return true;
                }
            }
            return bRemove;
        }

        /**
         * Fires when a follow-up response is overdue. It reports code 61 as what 33 and stops the
         * task, so removeTask drops any later reply.
         */
        class TimeoutRunnable implements Runnable {
            @Override
            public void run() {
                AppLog.logStageA(tag, "run", "*************Open API Timeout********************");
                sendErrorWithCode(33, context.deviceId, 61);
                stopQuery();
            }
        }

        /**
         * eventInfos gathers EventItems across event pages, and rangeList gathers timeline ranges
         * across timeline pages.
         */
        List eventInfos = new ArrayList();
        List rangeList = new ArrayList();

        /**
         * Stores the cloud events through saveEvents; an empty list is a no-op.
         */
        private void saveEventData(List datalist) {
            if (datalist == null)
                return;

            AppLog.logStageA(tag, "saveEventData", "SaveDataRunnable1");
            if (datalist.size() > 0) {
                eventDb.saveEvents(datalist);
            }

        }

        /**
         * Converts each range with at least two entries into a TimelineItem, taking entry 0 as the
         * start and entry 1 as the end. Shorter ranges are skipped.
         */
        private void saveTimelineData(List datalist) {
            if (datalist == null)
                return;

            AppLog.logStageA(tag, "saveTimelineData", "SaveDataRunnable1");
            if (datalist.size() > 0) {
                List tlist = new ArrayList();

                for (int i = 0; i < datalist.size(); i++) {
                    EntryList range = (EntryList) datalist.get(i);
                    if (range.getEntries() != null && range.getEntries().size() > 1) {
                        TimelineItem timeline = new TimelineItem();
                        timeline.setMydlinkId(context.deviceId);
                        timeline.setStartTime(range.getEntries().get(0));
                        timeline.setEndTime(range.getEntries().get(1));
                        tlist.add(timeline);
                    }
                }
                eventDb.insertTimelines(tlist, false, true);
            }
        }

        /**
         * Request codes passed with each controller query and returned as eventType, which tells
         * the three response kinds apart.
         */
        final static int Integer_queryEventQuota = 1210;
        final static int Integer_queryTimeline = 1201;
        final static int Integer_queryEventOfDevice = 1206;

        /**
         * Handles one response, and only responses to this task's own submissions pass; the
         * pending timeout is then cancelled. Event pages lead to more pages, a second-day event
         * query or the first timeline query. Timeline pages lead to more timeline pages, a
         * second-day timeline query or the quota query. The quota result or a 452 status saves
         * everything and finishes, and bStep marks outcomes after which the notification is
         * refreshed.
         */
        @Override
        public void onApiResult(int eventType, Object object) {
            AppLog.logStageA(tag, "onOpenApiRcv", "-----" + context.deviceId);
            if (object == null) {
                return;
            }
            OpenApiUtils.ApiResponse Response = (OpenApiUtils.ApiResponse) object;
            if (!removeTask(Response.getTask()))
                return;

            handler.removeCallbacks(timerTask);

            boolean bStep = false;
            String szTemp = "";
            if (eventType == Integer_queryEventOfDevice) {
                if (Response.getStatusCode() == 200 && Response.getData() != null && Response.getData() instanceof UploadTask) {
                    UploadTask queryResult = (UploadTask) Response.getData();
                    List<SessionRecord> dataList = queryResult.getChunks();

                    // eventInfos is cleared when nNeedStartTime is 0 and appended to otherwise.
                    if (eventInfos != null) {
                        if (nNeedStartTime == 0)
                            eventInfos.clear();
                    } else {
                        eventInfos = new ArrayList();
                    }

                    AppLog.logStageA(tag, "onOpenApiRcv", "mEventInfos " + eventInfos.size());
                    AppLog.logStageA(tag, "onOpenApiRcv", "datalist " + dataList.size());

                    for (int i = 0; i < dataList.size(); i++) {
                        SessionRecord data = (SessionRecord) dataList.get(i);
                        EventItem item = new EventItem();
                        item.setMydlinkId(context.deviceId);
                        item.setDeviceInfo(data);
                        eventInfos.add(item);
                    }

                    // When bStopFlag is set, the page is kept, what 31 is sent and no further
                    // request follows.
                    if (bStopFlag) {
                        sendEventMessage(31, context.deviceId);
                        AppLog.logStageA(tag, "onOpenApiRcv", "========  id_queryEventOfDevice: ( mStopFlag == true ) ");
                        bStep = true;
                    } else if (queryResult.isFinished()) {
                        bStep = true;
                        try {
                            SessionRecord data = dataList.get(dataList.size() - 1);

                            long nTime = (data.getStartTime() - 1);
                            szTemp = "" + nTime;
                            String start = String.valueOf(nEventStartTime);
                            String end = szTemp;


                            Format formatter = DateFormat.getDateTimeInstance();
                            String szStart = formatter.format(nEventStartTime);
                            String szEnd = formatter.format(Long.parseLong(end));
                            AppLog.logStageA(tag, "onOpenApiRcv", "** QueryEventOfDevice has more");
                            AppLog.logStageA(tag, "onOpenApiRcv", "startTime = " + szStart + " (" + nEventStartTime + ")");
                            AppLog.logStageA(tag, "onOpenApiRcv", "endTime   = " + szEnd + " (" + end + ")");

                            AsyncTask musSubmit = context.controller.queryEventOfDevice(context.deviceId, start, end, OpenApiHelper.SortOrder.DESC, Integer_queryEventOfDevice);
                            aSubmit.add(musSubmit);
                            bStep = false;
                            handler.postDelayed(timerTask, timeout);
                        } catch (Exception e) {
                            AppLog.logStageB(tag, "onOpenApiRcv", e.getMessage());
                            bStopFlag = true;
                            sendErrorWithCode(33, context.deviceId, 61);
                        }
                    } else {
                        bStep = true;
                    }

                    // Runs even when a further page was requested above, so the next stage is
                    // submitted alongside that page. The next stage is the second-day event query
                    // if a split is pending, otherwise the timeline query.
                    if (bStopFlag == false) {
                        AsyncTask musSubmit = null;
                        if (nNeedStartTime != 0) {
                            String start = String.valueOf(nNeedStartTime);
                            String end = String.valueOf(nEventEndTime);
                            musSubmit = context.controller.queryEventOfDevice(context.deviceId, start, end, OpenApiHelper.SortOrder.DESC, Integer_queryEventOfDevice);
                            // Cleared so the second day is queried only once.
                            nNeedStartTime = 0;
                        } else {
                            // Splits the full range again for the timeline stage, setting
                            // nNeedStartTime again when it crosses midnight.
                            split_event_time_to_mutli_day(nEventStartTime, nEventEndTime);
                            String start = String.valueOf(nEventStartTime);
                            String end = String.valueOf(nEventEndTime);
                            if (nNeedEndTime != 0)
                            {
                                musSubmit = context.controller.queryTimeline(context.deviceId, start, String.valueOf(nNeedEndTime), Integer_queryTimeline);
                            } else {
                                musSubmit = context.controller.queryTimeline(context.deviceId, start, end, Integer_queryTimeline);
                            }
                        }
                        aSubmit.add(musSubmit);
                        // Each follow-up re-arms the 15 s timeout.
                        handler.postDelayed(timerTask, timeout);
                    }
                } else {
                    // A non-200 status or an unexpected payload ends the task. Collected ranges
                    // are discarded, what 31 is sent and the notification is cancelled directly.
                    bStep = true;
                    rangeList.clear();
                    stopQuery();
                    sendEventMessage(31, context.deviceId);
                    notificationManager.cancel(notificationId);
                    AppLog.logStageA(tag, "onOpenApiRcv", "-----id_queryEventOfDevice  err=");
                    if (Response.getStatusCode() != 200) {
                        AppLog.logStageA(tag, "onOpenApiRcv", "id_queryEventOfDevice fail: (" + Response.getStatusCode() + ") " + Response.getBody());
                    }
                }
            } else if (eventType == Integer_queryTimeline) {
                if (Response.getStatusCode() == 200 && Response.getData() != null && Response.getData() instanceof ScheduleBoard) {
                    ScheduleBoard result = (ScheduleBoard) Response.getData();
                    List ranges = result.getSessions();
                    if (ranges != null) {
                        AppLog.logStageA(tag, "onOpenApiRcv", "NvrContinuousRange: (" + ranges.size());
                        EntryList range = null;
                        // Each page is appended in reverse, so the page's first range lands last
                        // in rangeList.
                        for (int i = 1; i <= ranges.size(); i++) {
                            range = (EntryList) ranges.get(ranges.size() - i);
                            rangeList.add(range);
                        }
                        // When isActive is true, another page is requested ending one millisecond
                        // before the first entry of the last range appended, which is the page's
                        // first range. A start of 7,000 ends the next page at 6,999, and an empty
                        // rangeList makes get(-1) throw and stop the task with code 61.
                        if (result.isActive()) {
                            try {
                                long nTime = ((EntryList) rangeList.get(rangeList.size() - 1)).getEntries().get(0) - 1;
                                String start = String.valueOf(nEventStartTime);
                                String end = "" + nTime;

                                Format formatter = DateFormat.getDateTimeInstance();
                                String szStart = formatter.format(nEventStartTime);
                                String szEnd = formatter.format(Long.parseLong(end));

                                AppLog.logStageA(tag, "onOpenApiRcv", "** QueryTimeline has more");
                                AppLog.logStageA(tag, "onOpenApiRcv", "startTime = " + szStart + " (" + nEventStartTime + ")");
                                AppLog.logStageA(tag, "onOpenApiRcv", "endTime   = " + szEnd + " (" + end + ")");

                                AsyncTask musSubmit = context.controller.queryTimeline(context.deviceId, start, end, Integer_queryTimeline);
                                aSubmit.add(musSubmit);
                                handler.postDelayed(timerTask, timeout);
                            } catch (Exception e) {
                                AppLog.logStageB(tag, "onOpenApiRcv", e.getMessage());
                                stopQuery();
                                sendErrorWithCode(33, context.deviceId, 61);
                            }
                        }
                    }

                    // Runs whether or not another page was requested above. A pending split
                    // queries the second day's timeline; otherwise the quota for the whole range
                    // is requested with the 100 s timeout.
                    if (nNeedStartTime != 0) {
                        // Query more
                        String start = String.valueOf(nNeedStartTime);
                        String end = String.valueOf(nEventEndTime);
                        AsyncTask musSubmit = context.controller.queryTimeline(context.deviceId, start, end, Integer_queryTimeline);
                        nNeedStartTime = 0;
                        aSubmit.add(musSubmit);
                        handler.postDelayed(timerTask, timeout);
                    } else {
                        AsyncTask musSubmit = context.controller.queryEventQuota(context.deviceId, nEventStartTime, nEventEndTime, Integer_queryEventQuota);
                        aSubmit.add(musSubmit);
                        handler.postDelayed(timerTask, longTimeout);
                    }
                } else if (Response.getStatusCode() == 452) {
                    notificationManager.cancel(notificationId);
                    saveEventData(eventInfos);
                    saveTimelineData(rangeList);
                    finish3();
                } else {
                    notificationManager.cancel(notificationId);
                    stopQuery();
                    String szErr = Response.getBody();
                    if (szErr == null)
                        szErr = "";
                    sendErrorToClients(32, context.deviceId, Response.getStatusCode(), szErr);
                }
                bStep = true;
            } else if (eventType == Integer_queryEventQuota) {
                bStep = true;
                // The quota arrives as a List of Long and is copied into a long[] for the Bundle.
                // An element that is not a Long makes the unboxing throw, which is reported as
                // what 32.
                if (Response.getStatusCode() == 200 && Response.getData() != null && Response.getData() instanceof List) {
                    try {
                        List<Long> msecondList = (List<Long>) Response.getData();
                        int nSize = msecondList.size();
                        long[] etime = new long[nSize];
                        for (int i = 0; i < nSize; i++) {
                            etime[i] = msecondList.get(i);
                        }

                        bStep = false;
                        saveEventData(eventInfos);
                        saveTimelineData(rangeList);
                        // finish3 sends what 31 before what 37 goes out with the range and the
                        // quota times.
                        finish3();
                        sendTimeRangeToClients(37, context.deviceId, nEventStartTime, nEventEndTime, etime);
                    } catch (Exception e) {
                        AppLog.logStageB(tag, "onOpenApiRcv", "id_queryEventQuota exception:" + e.getMessage());
                        notificationManager.cancel(notificationId);
                        sendErrorToClients(32, context.deviceId, Response.getStatusCode(), e.getMessage());
                    }
                } else if (Response.getStatusCode() == 452) {
                    notificationManager.cancel(notificationId);

                    saveEventData(eventInfos);
                    saveTimelineData(rangeList);
                    finish3();
                } else {
                    notificationManager.cancel(notificationId);
                    stopQuery();
                    String szErr = Response.getBody();
                    if (szErr == null)
                        szErr = "";
                    sendErrorToClients(32, context.deviceId, Response.getStatusCode(), szErr);
                }
            } else {
                // Unknown request codes only refresh the notification.
                bStep = true;
            }

            if (bStep == true) {
                refreshNotification();
            }
        }

        // Splits a range spanning several days at the next UTC midnight after startTime.
        private void split_event_time_to_mutli_day(long startTime, long endTime) {
            Format f = DateFormat.getDateInstance();
            Log.i(tag, f.format(startTime));

            // Both are reset first, so a same-day range leaves no split pending.
            nNeedEndTime = 0;
            nNeedStartTime = 0;

            if (isDifferentDay(startTime, endTime)) {
                java.util.Calendar calendar = java.util.Calendar.getInstance();
                calendar.setTimeInMillis(startTime);
                TimeZone zone = TimeZone.getTimeZone("GMT+00:00");
                calendar.setTimeZone(zone);

                calendar.set(java.util.Calendar.DATE, calendar.get(java.util.Calendar.DATE) + 1);
                calendar.set(java.util.Calendar.HOUR_OF_DAY, 0);
                calendar.set(java.util.Calendar.MINUTE, 0);
                calendar.set(java.util.Calendar.SECOND, 0);
                calendar.set(java.util.Calendar.MILLISECOND, 0);

                nNeedStartTime = calendar.getTimeInMillis();
                nNeedEndTime = nNeedStartTime - 1;
            }
        }
    }


    /**
     * Queries a router's local recording over HTTP or HTTPS. start3 sends queryEvent, and the
     * event response saves events and, for type 993, sends queryTimeRange. The time-range response
     * saves ranges, and both end points send what 31 and clear the running flag.
     */
    private class LocalEventTask implements RecordingClient.ResponseListener {
        private RecordingManager queryTask;
        /**
         * Holds the whole request; its mydlinkId field is the task key.
         */
        private EventRequest mydlinkId = new EventRequest();
        private boolean stopFlag = false;
        /**
         * The same parameters are reused for queryTimeRange after queryEvent.
         */
        HashMap params = new HashMap();

        public LocalEventTask(EventRequest evt) {
            if (evt == null) {
                // A null request leaves queryTask null, so start3 does nothing.
                return;
            }
            mydlinkId = evt;

            ServerConfig serverCfg = new ServerConfig();
            serverCfg.host = evt.routerIp;
            // HTTPS requests set only httpsPort, plain ones only port, and the protocol is fixed
            // to match.
            if (evt.routerHttps) {
                serverCfg.httpsPort = evt.routerPort;
                serverCfg.protocol = ServerConfig.Protocol.ONLY_HTTPS;
            } else {
                serverCfg.port = evt.routerPort;
                serverCfg.protocol = ServerConfig.Protocol.ONLY_HTTP;
            }
            serverCfg.username = evt.userName;
            serverCfg.password = evt.routerPassword;
            // deviceId is the integer parsed in setMydlinkId, or 0 when the id was not numeric.
            queryTask = new RecordingManager(evt.deviceId, serverCfg);
        }


        /**
         * Router events are stored with insertEvents, not with saveEvents as on the cloud path.
         */
        private void saveEventData(List datalist) {
            if (datalist == null)
                return;

            AppLog.logStageA(tag, "saveEventData", "SaveDataRunnable1");
            if (datalist.size() > 0) {
                eventDb.insertEvents(datalist, true, false);
            }
        }

        /**
         * The same conversion as the cloud variant, stored with different insertTimelines flags.
         */
        private void saveTimelineData(List datalist) {
            if (datalist == null)
                return;

            AppLog.logStageA(tag, "saveEventData", "SaveDataRunnable1");
            if (datalist.size() > 0) {
                List tlist = new ArrayList();

                for (int i = 0; i < datalist.size(); i++) {
                    EntryList range = (EntryList) datalist.get(i);
                    if (range.getEntries() != null && range.getEntries().size() > 1) {
                        TimelineItem timeline = new TimelineItem();
                        timeline.setMydlinkId(mydlinkId.mydlinkId);
                        timeline.setStartTime(range.getEntries().get(0));
                        timeline.setEndTime(range.getEntries().get(1));
                        tlist.add(timeline);
                    }
                }
                eventDb.insertTimelines(tlist, true, false);
            }
        }


        /**
         * Dispatches on the command string in the result; unrecognised commands are ignored.
         */
        @Override
        public void onResponse(RecordingResult result) {
            if (result == null) {
                return;
            }

            if (result.command.compareTo("/localrecording/queryevent") == 0) {
                if (result.success) {
                    Object obj = result.data.get(RecordingClient.keyData);
                    List dataList = new ArrayList();
                    // A data value that is not an ArrayList is treated as no records.
                    if (obj instanceof ArrayList) {
                        dataList = (ArrayList<HashMap>) obj;
                    }


                    List datalist = new ArrayList();
                    for (int i = 0; i < dataList.size(); i++) {
                        HashMap record = (HashMap) dataList.get(i);
                        Set set = record.keySet();
                        EventItem item = new EventItem();
                        Iterator iter = set.iterator();
                        String key = "";
                        Integer type = 0;
                        long stime = 0;

                        // Only the first key of each record is read. Its text is converted to a
                        // number and multiplied by 1000 as the start time, and its value becomes
                        // the retry count. For example, key "1234567890" with value 3 gives a
                        // start of 1,234,567,890,000 and a count of 3. A record without keys still
                        // adds an item with default fields.
                        if (iter.hasNext()) {
                            key = (String) iter.next();
                            Object obj2 = record.get(key);
                            type = toNumber(obj2).intValue();
                            stime = toNumber(key).longValue();
                            stime *= 1000;

                            item.setMydlinkId(mydlinkId.mydlinkId);
                            item.getDeviceInfo().setRetryCount(type);
                            item.getDeviceInfo().setStartTime(stime);
                            AppLog.logStageC(tag, "OnRecvLocalRecording", "--===---- time=" + key + "  eventType=" + type);
                        }
                        datalist.add(item);
                    }
                    saveEventData(datalist);

                    // Type 993 continues with the time-range query using the same params, on
                    // success or failure. Any other type (994 from the handler) finishes here.
                    if (mydlinkId.eventType == 993) {
                        queryTask.queryTimeRange(params, this);
                    } else {
                        sendEventMessage(31, mydlinkId.mydlinkId);
                        stop();
                    }
                } else {
                    if (mydlinkId.eventType == 993) {
                        queryTask.queryTimeRange(params, this);
                    } else {
                        sendEventMessage(31, mydlinkId.mydlinkId);
                        stop();
                    }
                }
            } else if (result.command.compareTo("/localrecording/querytimerange") == 0) {
                if (result.success) {
                    Object obj = result.data.get(RecordingClient.keyData);
                    List dataList = new ArrayList();
                    if (obj instanceof ArrayList) {
                        dataList = (ArrayList<HashMap>) obj;
                    }


                    List datalist = new ArrayList();
                    for (int i = 0; i < dataList.size(); i++) {
                        HashMap record = (HashMap) dataList.get(i);
                        Set set = record.keySet();
                        EntryList entryList = new EntryList();
                        Iterator iter = set.iterator();
                        String key = "";
                        Integer index = 0;
                        Long type = Long.valueOf(0);
                        String text = "--===---- time=";
                        long tempTime = 0;
                        long outTime = 0;

                        // Takes the first two values in the map's iteration order, each multiplied
                        // by 1000; later values only go to the log.
                        while (iter.hasNext()) {
                            key = (String) iter.next();
                            type = toNumber(record.get(key)).longValue();
                            type *= 1000;

                            text += " " + key + "  eventType=" + type;
                            if (index == 0)
                                tempTime = type;
                            else if (index == 1)
                                outTime = type;
                            index++;
                        }
                        AppLog.logStageC(tag, "OnRecvLocalRecording", text);

                        // store the range in ascending order
                        if (tempTime > outTime) {
                            entryList.getEntries().add(Long.valueOf(outTime));
                            entryList.getEntries().add(Long.valueOf(tempTime));
                        } else {
                            entryList.getEntries().add(Long.valueOf(tempTime));
                            entryList.getEntries().add(Long.valueOf(outTime));
                        }
                        datalist.add(entryList);
                    }
                    saveTimelineData(datalist);
                }
                // Completion is reported whether or not the time-range query succeeded.
                sendEventMessage(31, mydlinkId.mydlinkId);

                stop();
            } else if (result.command.compareTo("/localrecording/preimage") == 0) {
                if (result.success) {
                    result.data.get("data");
                }
            }
        }

        public String getMydlinkId() {
            return mydlinkId.mydlinkId;
        }

        /**
         * True from start3 until stop; refreshNotification and getLocalEventStatus read it as
         * running.
         */
        public boolean isRunning() {
            return stopFlag;
        }

        /**
         * Marks the task as running before sending, so a duplicate trigger arriving meanwhile is
         * refused.
         */
        public void start3() {
            if (queryTask == null) {
                return;
            }

            stopFlag = true;
            params.put(RecordingClient.keyNo, "" + mydlinkId.deviceId);

            // millisecond timestamps are sent as seconds
            String cmdTemp = mydlinkId.startTimeText;
            // Only a 13-digit text is cut to its first 10 digits, so "1234567890123" becomes
            // "1234567890". Texts of other lengths, including "0", are sent unchanged.
            if (cmdTemp.length() == 13) {
                cmdTemp = cmdTemp.substring(0, 10);
            }
            params.put(RecordingClient.keyTimeFrom, cmdTemp);

            cmdTemp = mydlinkId.endTimeText;
            if (cmdTemp.length() == 13) {
                cmdTemp = cmdTemp.substring(0, 10);
            }
            params.put(RecordingClient.keyTimeTo, cmdTemp);
            queryTask.queryEvent(params, this);
            refreshNotification();
        }

        /**
         * Only clears the flag and refreshes the notification. No request is cancelled, so a late
         * response is still processed.
         */
        public void stop() {
            stopFlag = false;
            refreshNotification();
        }
    }

    /**
     * Fetches snapshot URLs for a list of events through querySnapshot and downloads each image
     * into context.status. A first batch of up to 20 requests goes out, then one more per response
     * until every item has been requested. When the response count reaches the item count, it
     * reports what 35 and stops.
     */
    public class SnapshotDownloader implements ApiCallback {
        /**
         * Set by start when there are items and cleared by stop; the owning task's hasDownloading
         * reads it.
         */
        boolean bRunning = false;
        public List aTask = new ArrayList();
        int nDownloadCount = 0;
        int nNeedDownload = 0;
        /**
         * nPiece is the batch size, nPoint the index of the next item to request, nDownloadCount
         * the responses seen so far and nNeedDownload the item count.
         */
        int nPiece = 20;
        int nPoint = 0;
        /**
         * Counts image downloads finished since the last stop and drives the progress message sent
         * on every fifth one.
         */
        int nShowSnapshot = 0;
        PollConfig context;
        List items;

        /**
         * An invalid config returns early and leaves context and items null, so start returns
         * false.
         */
        public SnapshotDownloader(PollConfig context) {
            {
                if (!isValidConfig(context)) return;
            }

            nShowSnapshot = 0;
            this.context = context;
            items = new ArrayList();
            AppLog.logStageA(tag, "GetSNAPSHOT", this.context.status);
        }

        private boolean isValidConfig(PollConfig context) {
            if (context == null || context.controller == null || context.deviceId == null) {
                return false;
            }
            return true;
        }

        /**
         * Starts a BitmapDownloadTask for one event on AsyncTask's thread pool, so several
         * downloads run in parallel.
         */
        private void downloadImage(EventItem eventItem, int nIdx) {
            BitmapDownloadTask load = new BitmapDownloadTask();
            EventItem[] urls = new EventItem[1];
            urls[0] = eventItem;
            load.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, urls);
        }

        /**
         * Wraps each EventItem in an ImageItem. The EventItem objects are shared, so the thumbnail
         * and local path set later are visible through the caller's references.
         */
        public boolean addItems(List lists) {
            if (lists == null)
                return false;

            if (items == null)
                items = new ArrayList();
            for (int i = 0; i < lists.size(); ++i) {
                ImageItem imageItem = new ImageItem();
                EventItem item = (EventItem) lists.get(i);
                imageItem.bDownload = false;
                imageItem.eventItem = item;
                items.add(imageItem);
            }
            return true;
        }

        boolean removeTask(Object o) {
            if (o == null)
                return false;

            boolean bRemove = false;
            for (int i = 0; i < aTask.size(); i++) {
                Object obj = aTask.get(i);
                if (obj.equals(o)) {
                    aTask.remove(i);
                    return true;
                }
            }
            return bRemove;
        }

        /**
         * Requests a batch of snapshot URLs starting at nPoint: the remaining count if it is under
         * 20, else 20. With 7 items it requests indices 0 to 6 with codes 3203 to 3209 and leaves
         * nPoint at 7.
         */
        public void getImageURL() {
            if (nNeedDownload - nPoint < 20) {
                nPiece = nNeedDownload - nPoint;
            } else {
                nPiece = 20;
            }

            ImageItem imageitem;
            for (int i = nPoint; i < nPoint + nPiece; i++) {
                imageitem = (ImageItem) items.get(i);
                imageitem.bDownload = true;

                String snapTime = "" + imageitem.eventItem.getDeviceInfo().getStartTime();
                // request codes from 3203 carry the item index
                AsyncTask musSubmit = context.controller.querySnapshot(context.deviceId, snapTime, OpenApiHelper.SnapshotType.SS, 3203 + i);
                aTask.add(musSubmit);
            }
            nPoint += nPiece;
            AppLog.logStageA(tag, "getImageURL", "nNeedDownload=" + nNeedDownload + "  nPiece=" + nPiece + "  nPoint=" + nPoint);
        }

        /**
         * Only responses to requests in aTask are handled. The request code comes back through
         * getErrorCode, so the item index is the code minus 3203.
         */
        @Override
        public void onApiResult(int type, Object object)
        {
            AppLog.logStageA(tag, "onOpenApiRcv", " ");
            if (object == null) {
                return;
            }

            OpenApiUtils.ApiResponse Response = (OpenApiUtils.ApiResponse)object;
            if (!removeTask(Response.getTask()))
                return;

            int nErr = Response.getErrorCode();
            // Codes below 3203 are not snapshot replies and only refresh the notification.
            if (nErr >= 3203) {
                ImageItem imageitem = null;
                int nIdx = Response.getErrorCode() - 3203;

                // Counted for every snapshot reply, successful or not, so a failed item still
                // moves the set toward completion.
                nDownloadCount++;
                AppLog.logStageA(tag, "onOpenApiRcv", "id_querySnapshot: " + nIdx + " (" + Response.getStatusCode() + ") " + Response.getBody() + "  --nDownloadCount " + nDownloadCount + "   --nNeedDownload " + nNeedDownload);
                if (nIdx >= 0 && nIdx < items.size()) {
                    if (Response.getStatusCode() == 200) {
                        String szPath = (String) Response.getData();
                        AppLog.logStageA(tag, "onOpenApiRcv", "path " + szPath);

                        imageitem = (ImageItem) items.get(nIdx);
                        // Reset to items.size() so the target stays equal to the list length.
                        nNeedDownload = items.size();

                        if (szPath != null && szPath.length() > 0) {
                            imageitem.eventItem.setThumbnail(szPath);
                            downloadImage(imageitem.eventItem, nIdx);
                        } else {
                            // An empty path marks the item with EventItem.noPath and starts no
                            // download.
                            String szImage = EventItem.noPath;
                            imageitem.eventItem.setThumbnail(szImage);
                        }
                    }
                    else
                    {
                        imageitem = (ImageItem) items.get(nIdx);
                        imageitem.bDownload = false;
                        imageitem.eventItem.setThumbnail(EventItem.noPath);
                    }
                }

                // Example with 45 items: 20 are requested at start, and the first 25 replies
                // request items 20 to 44. The 45th reply completes the set, even while image
                // downloads may still be running.
                if (nDownloadCount >= nNeedDownload) {
                    if ( items != null)
                        items.clear();
                    sendEventMessage(35, context.deviceId);
                    stop();
                } else if (nPoint < items.size()) {
                    // A response that does not complete the set requests the item at nPoint,
                    // adding one more request for each response received, while items remain.
                    imageitem = (ImageItem) items.get(nPoint);
                    imageitem.bDownload = true;

                    String snapTime = "" + imageitem.eventItem.getDeviceInfo().getStartTime();
                    AsyncTask musSubmit = context.controller.querySnapshot(context.deviceId, snapTime, OpenApiHelper.SnapshotType.SS, 3203 + nPoint);
                    aTask.add(musSubmit);
                    nPoint++;   // for next.
                }
            }

            refreshNotification();
        }

        public boolean isRunning() {
            return bRunning;
        }

        /**
         * Resets the counters and requests the first batch. With no items it returns true but
         * never sets bRunning, so the owning task does not count it as downloading.
         */
        public boolean start(List lists) {
            if (!isValidConfig(context) || lists == null)
                return false;

            addItems(lists);
            context.controller.registerCallback(this);
            nPoint = 0;
            nDownloadCount = 0;
            nNeedDownload = items.size();
            AppLog.logStageA(tag, "start", "nNeedDownload " + nNeedDownload);

            if (nNeedDownload > 0) {
                getImageURL();
                bRunning = true;
            }
            return true;
        }

        /**
         * Clears pending requests so late replies are ignored, then unregisters.
         * BitmapDownloadTasks already running continue.
         */
        public void stop() {
            if (!isValidConfig(context))
                return;

            aTask.clear();
            bRunning = false;
            context.controller.unregisterCallback(this);

            nShowSnapshot = 0;
        }

        /**
         * bDownload marks items whose URL has been requested.
         */
        class ImageItem {
            boolean bDownload = false;
            EventItem eventItem = new EventItem();
        }

        /**
         * Downloads one thumbnail URL in the background, saves it as a JPEG, and on the main
         * thread records the local path in the database.
         */
        public class BitmapDownloadTask extends AsyncTask<EventItem, Integer, Bitmap> {
            EventItem eventItem;
            int nTotal;
            String szImageFile = "";

            /**
             * Decodes the HTTP response body into a Bitmap and saves it as
             * <mydlinkId>_<startTime>.jpg. Any exception is logged and gives null.
             */
            private Bitmap downloadImage(String url) {
                Bitmap bitmap = null;
                try {
                    InputStream in;
                    URL nurl = new URL(url);
                    HttpURLConnection con = (HttpURLConnection) nurl.openConnection();
                    in = con.getInputStream();
                    bitmap = BitmapFactory.decodeStream(in);
                    if (bitmap != null) {
                        szImageFile = eventItem.getMydlinkId() + "_" + eventItem.getDeviceInfo().getStartTime() + "." + "jpg";
                        saveBitmap(bitmap, szImageFile);
                    }
                } catch (Exception e) {
                    AppLog.logStageB(tag, "downloadImage", "get Bitmap execption, msg=" + e.getMessage().toString());
                }
                return bitmap;
            }

            /**
             * Writes the JPEG at quality 100 into context.status and sets the item's local path
             * only when compress reports success. The stream is flushed and closed in finally.
             */
            private void saveBitmap(Bitmap bmp, String filename) {
                File file = new File(context.status, filename);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(file);
                    if (bmp.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                        String szPath = context.status + "/" + filename;
                        eventItem.setLocalPath(szPath);
                    }
                } catch (Exception e) {
                    try {
                        AppLog.logStageB(tag, "saveFile", e.getMessage().toString());
                        e.printStackTrace();
                    } catch (Exception ex) {
                        AppLog.logStageB(tag, "saveFile", ex.getMessage().toString());
                    }
                } finally {
                    try {
                        if (out != null) {
                            out.flush();
                            out.close();
                        }
                    } catch (Exception e) {
                        AppLog.logStageB(tag, "saveFile", e.getMessage().toString());
                    }
                }
            }

            /**
             * The thumbnail field holds the URL that onApiResult set.
             */
            protected Bitmap doInBackground(EventItem... params) {
                eventItem = params[0];
                if (eventItem != null && eventItem.getDeviceInfo() != null) {
                    String end = eventItem.getThumbnail();
                    AppLog.logStageA(tag, "DownloadImagesTask", "--imageurl= " + end);
                    Bitmap bmp = downloadImage(end);
                    return bmp;
                }
                return null;
            }

            /**
             * The bitmap is recycled because it was already written to disk; only the path is kept
             * and the event is saved again. Failed downloads still count. A what 35 message goes
             * out on every fifth completion and once nShowSnapshot reaches nTotal, so with 12
             * items it is sent after 5, 10 and 12.
             */
            protected void onPostExecute(Bitmap result) {
                try {
                    if (result != null) {
                        result.recycle();
                        String szPath = context.status + "/" + szImageFile;
                        eventItem.setLocalPath(szPath);
                        List dataList = new ArrayList();
                        dataList.add(eventItem);
                        eventDb.saveEvents(dataList);
                    }

                    nShowSnapshot++;
                    if ((nShowSnapshot % 5) == 0 || nShowSnapshot >= nTotal) {
                        sendEventMessage(35, eventItem.getMydlinkId());
                    }
                } catch (Exception e) {
                    AppLog.logStageB(tag, "onPostExecute", "onPostExecute, msg=" + e.getMessage().toString());
                }
            }

            /**
             * Captures the item count before the background work starts.
             */
            protected void onPreExecute() {
                if (items != null)
                    nTotal = items.size();
                super.onPreExecute();
            }
        }
    }
}
