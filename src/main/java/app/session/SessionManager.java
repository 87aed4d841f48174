/*
 * Holds the app-wide session in static fields behind one instance built when the class loads, so
 * every caller reads and writes the same values, whether it uses the static methods or goes
 * through getInstance. Flags, ids and objects are set by one screen and read by another with no
 * checks. Several getters and setters are aliases over one field, so a write through any name
 * shows through all of them. Per-device values go to a LocalStorage that exists only after
 * initSession, and until then the store accessors return null or drop writes.
 */
package app.session;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.model.Announcement;
import app.openapi.OpenApiUtils;
import app.host.DataManager;
import app.tracking.LocalStorage;

/**
 * State of the running app session, shared by the screens and services: sign-in and push flags,
 * the cloud's promotions and sub-access token, the device list and selection, wizard steps, news
 * and the per-device values kept in the local store (app.reg).
 */
public class SessionManager extends DataManager {
    public static final String ACTION_PUSH_MESSAGE = "com.drarano.mydlink.lite20.mpnrsp";

    /**
     * Exists from class load, so getInstance works even before initSession, while getPrefs does
     * not.
     */
    private static final SessionManager instance = new SessionManager();
    private static LocalStorage storage;
    private static boolean loggedIn, signedIn, openState, pushEnabled, mpnEnabled, notificationOpen, notificationSound,
            openSound, deviceListLoaded, localMode, addCameraDone;
    private static Object sessionState;
    private static int userMode, addStep, wizardMode, pendingAction;
    /**
     * The MAC, device id and news strings start empty rather than null, so their getters return
     * null only after a caller stores null.
     */
    private static String userName, userPassword, focusMac = "", selectedDeviceId = "", newsTitle = "", newsLink = "";
    private static List<Announcement> promotions = new ArrayList<>();
    /**
     * Final and never replaced: getDeviceList hands out this live list, and whatever the device
     * screens add through that reference is what getCameraCount counts.
     */
    private static final List deviceList = new ArrayList();
    private static OpenApiUtils.SubAccessTokenResult subTokenResult;
    private static Object cameraData, selectedNvr, menuFragment, liveviewFragment;

    /**
     * Must run before any per-device value is read or written; each call builds a new LocalStorage
     * from the given context and replaces the previous one.
     */
    public static void initSession(Context context) {
        storage = new LocalStorage(context);
    }

    public static SessionManager getInstance() { return instance; }
    /**
     * Returns null until initSession has run, so callers can test whether the store is ready
     * before using getValue or setValue.
     */
    public static SessionManager getPrefs() { return storage == null ? null : instance; }
    public static LocalStorage getLocalStorage() { return storage; }

    /**
     * Instance methods over the static store: any instance, including the one from getInstance,
     * reaches the same storage, and before initSession this returns null.
     */
    public String getValue(String section, String key) { return storage == null ? null : storage.get(section, key); }
    /**
     * Before initSession the write is dropped without error, so a value set that early cannot be
     * read later.
     */
    public void setValue(String section, String key, String value) { if (storage != null) storage.put(section, key, value); }
    public void putValue(String section, String key, String value) { setValue(section, key, value); }

    public static boolean isLoggedIn() { return loggedIn; }
    public static void setLoggedIn(boolean b) { loggedIn = b; }
    public static boolean isSignedIn() { return signedIn; }
    public static void setSignedIn(boolean b) { signedIn = b; }
    /**
     * Reports the same flag as isSignedIn.
     */
    public static boolean isRemoteSigned() { return signedIn; }
    public static int getUserMode() { return userMode; }
    public static void setUserMode(int mode) { userMode = mode; }
    public static void setUserName(String name) { userName = name; }
    public static void setUserPassword(String password) { userPassword = password; }
    public static void setSessionState(Object state) { sessionState = state; }
    public static void setPendingAction(int action) { pendingAction = action; }

    public static void setOpenState(boolean b) { openState = b; }
    public static void setPushEnabled(boolean b) { pushEnabled = b; }
    public static boolean isPushReady() { return pushEnabled; }
    public static void setMpnEnabled(boolean b) { mpnEnabled = b; }
    public static void setNotificationOpen(boolean b) { notificationOpen = b; }
    public static void setNotificationSound(boolean b) { notificationSound = b; }
    public static void setOpenSound(boolean b) { openSound = b; }

    public static List<Announcement> getPromotions() { return promotions; }
    /**
     * Replaces the list reference; lists already handed out by the getters keep their old
     * contents.
     */
    public static void setPromotions(List<Announcement> list) { promotions = list; }
    /**
     * Four more names for the same promotions list, returned as a raw List.
     */
    public static List getPromotionList() { return promotions; }
    public static List getAnnouncements() { return promotions; }
    public static List getNotices() { return promotions; }
    public static List getSavedNewsList() { return promotions; }
    public static OpenApiUtils.SubAccessTokenResult getSubAccessResult() { return subTokenResult; }
    public static void setSubTokenResult(OpenApiUtils.SubAccessTokenResult r) { subTokenResult = r; }
    public static String getNewsTitle() { return newsTitle; }
    public static void setNewsTitle(String title) { newsTitle = title; }
    public static String getNewsUrl() { return newsLink; }
    public static void setNewsLink(String link) { newsLink = link; }

    /** The cloud device list of the account; the device screens fill it. */
    public static List getDeviceList() { return deviceList; }
    /**
     * Size of the live device list, so it is 0 until the device screens add entries.
     */
    public static int getCameraCount() { return deviceList.size(); }
    public static void setDeviceListLoaded(boolean b) { deviceListLoaded = b; }
    /**
     * Unchecked generic cast: the caller's target type decides the cast, and a mismatch throws
     * ClassCastException at the caller's assignment, not here. getSelectedCamera returns the same
     * object.
     */
    public static <T> T getCameraData() { return (T) cameraData; }
    public static <T> T getSelectedCamera() { return (T) cameraData; }
    public static void setCameraData(Object data) { cameraData = data; }
    public static <T> T getSelectedNvr() { return (T) selectedNvr; }
    public static String getSelectedDeviceId() { return selectedDeviceId; }
    public static void setSelectedDeviceId(String id) { selectedDeviceId = id; }
    /**
     * getFocusMac, getDeviceMac and getCurrentMac all read focusMac, which both setFocusMac and
     * setFocusDevice write.
     */
    public static String getFocusMac() { return focusMac; }
    public static String getDeviceMac() { return focusMac; }
    public static String getCurrentMac() { return focusMac; }
    public static void setFocusMac(String mac) { focusMac = mac; }
    public static void setFocusDevice(String mac) { focusMac = mac; }
    public static void setLocalMode(boolean b) { localMode = b; }
    /**
     * Gives 0 after setLocalMode(true) and 1 otherwise, including before any call, since localMode
     * starts false.
     */
    public static int getConnectionMode() { return localMode ? 0 : 1; }

    public static <T> T getMenuFragment() { return (T) menuFragment; }
    public static void setMenuFragment(Object fragment) { menuFragment = fragment; }
    public static void setLiveviewFragment(Object fragment) { liveviewFragment = fragment; }
    /**
     * True once a live-view fragment is set, until setLiveviewFragment(null) clears it.
     */
    public static boolean isCameraActivityOpen() { return liveviewFragment != null; }

    public static int getWizardStep() { return addStep; }
    public static void setAddStep(int step) { addStep = step; }
    public static void setWizardMode(int mode) { wizardMode = mode; }
    /**
     * Gives 1 after setAddCameraDone(true) and 0 otherwise.
     */
    public static int getWizardResult() { return addCameraDone ? 1 : 0; }
    public static void setAddCameraDone(boolean b) { addCameraDone = b; }
}
