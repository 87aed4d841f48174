/*
 * Hosts every screen in one FrameLayout whose fragments form a back stack run by the platform
 * FragmentManager, and routes the rest of the app's calls to a few subclass hooks. onCreate builds
 * the container, stores the subclass's controller in the shared DataManager and, on a fresh start
 * only, adds the initial fragment; later pushes replace the shown fragment and record a back-stack
 * step. The many dialog, event and listener methods are aliases that pass their arguments,
 * unchanged or reordered, to six abstract dialog builders, two event hooks and the service stubs.
 * The back key goes to the last registered fragment; otherwise one stack step is popped or the
 * activity finishes.
 */
package app.host;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import app.R;
import app.dialog.CustomDialog;
import app.dialog.DialogFactory;
import app.dialog.DialogView;

/**
 * Activity base of the app's screens: one fragment container with a back stack, a data manager,
 * page events (navigation) and app events (host state), and the dialog builders the subclass
 * (ui.dialog.AbstractDialogFactory) supplies. Fragments reach it through FragmentBase.
 */
public abstract class HostActivity extends Activity {

    /**
     * One store per activity instance, returned by both getDataManager and getSharedObjects;
     * onCreate puts the controller in it under "id_controller" before the initial fragment is
     * added.
     */
    private final DataManager dataManager = new DataManager();
    /**
     * Activity-result listeners in registration order; addFragmentListener keeps duplicates out,
     * so a listener added twice still hears each result once.
     */
    private final List<FragmentEventListener> fragmentListeners = new ArrayList<>();
    /**
     * Fragments that take the back key, in registration order; onBackPressed asks only the last
     * one, so the order of registerFragment calls decides which page handles back.
     */
    private final List<HostDataListener> registeredFragments = new ArrayList<>();

    // ---- hooks of the subclass ----
    protected abstract Fragment createInitialFragment();

    /**
     * Called once per onCreate; when it returns null nothing is stored under "id_controller".
     */
    protected Object createController() { return null; }

    /**
     * Every navigation alias below (openPage, postAction, the two-argument navigateTo and the
     * rest) ends here; the default ignores the event, so a subclass that does not override it
     * drops them all.
     */
    public void onPageEvent(String eventID, Object params) {}

    /**
     * Hook for the host-state aliases: postEvent, notifyHost, putHostData, sendCommand, onAction,
     * putData and the two-argument showDialog; the default ignores them.
     */
    public void onAppEvent(String eventID, Object params) {}


    // ---- dialog builders (ui.dialog.AbstractDialogFactory) ----
    public abstract CustomDialog createCustomDialog(View view, String footnoteText, String buttonOneText, String buttonTwoText,
                                                    CustomDialog.DialogActionListener listener, boolean shouldBeCancelable);

    /**
     * Argument order is positive label, negative label, footnote, title, body; showMessageDialog
     * reaches it with the platform OK label as positive and null as negative, so implementations
     * get a missing second label from that path.
     */
    public abstract CustomDialog createInfoDialog(String positiveButton, String negativeButton, String footnote, String dialogTitle,
                                                  String info, CustomDialog.DialogActionListener listener, boolean shouldBeCancelable);

    /**
     * Single-button builder that all the five-argument aliases below reach: the one label first,
     * then footnote and scrolling text.
     */
    public abstract CustomDialog createScrollDialog(String buttonOneText, String footnote, String scrollText,
                                                    CustomDialog.DialogActionListener listener, boolean shouldBeCancelable);

    /**
     * millis is passed on unchanged as the countdown length; every progress, loading, wait and
     * timeout alias and the three-argument showDialog land here.
     */
    public abstract DialogView createCountdownDialog(String message, int millis, DialogFactory.TimeoutCallback callback);

    /**
     * Same countdown with a suffix after the message; no alias in this class forwards to it, so
     * callers call it by this name.
     */
    public abstract DialogView createCountdownDialogWithAffixes(String message, String suffix, int millis, DialogFactory.TimeoutCallback callback);

    /**
     * Argument order is first label, second label, footnote, text; showDialogWithButtons and
     * createChoiceDialog take the title first and move it into the footnote slot.
     */
    public abstract CustomDialog createTwoButtonDialog(String buttonOneText, String buttonTwoText, String footnote, String text,
                                                       CustomDialog.DialogActionListener listener, boolean shouldBeCancelable);

    // ---- the names live view uses ----
    public CustomDialog showDialogWithButtons(String title, String text, String b1, String b2, CustomDialog.DialogActionListener l, boolean c) { return createTwoButtonDialog(b1, b2, title, text, l, c); }
    /**
     * Same mapping as showDialogWithButtons: title goes to the footnote slot and b1, b2 keep their
     * order.
     */
    public CustomDialog createChoiceDialog(String title, String text, String b1, String b2, CustomDialog.DialogActionListener l, boolean c) { return createTwoButtonDialog(b1, b2, title, text, l, c); }
    /**
     * code becomes the footnote and title the title; the positive label is read from the
     * platform's android.R.string.ok resource and the negative label is null.
     */
    public CustomDialog showMessageDialog(String title, String code, String text, CustomDialog.DialogActionListener l, boolean c) { return createInfoDialog(getString(android.R.string.ok), null, code, title, text, l, c); }
    /**
     * Overloads the seven-argument createInfoDialog by arity, but this form builds a single-button
     * scroll dialog instead. Example: createInfoDialog("T", "OK", "body", l, true) calls
     * createScrollDialog("OK", "T", "body", l, true).
     */
    public CustomDialog createInfoDialog(String title, String button, String text, CustomDialog.DialogActionListener l, boolean c) { return createScrollDialog(button, title, text, l, c); }
    /**
     * Plain rename of createCountdownDialog with the same argument order.
     */
    public DialogView createWaitView(String m, int millis, DialogFactory.TimeoutCallback cb) { return createCountdownDialog(m, millis, cb); }
    /**
     * openPage and postAction both reach onPageEvent, so the subclass can tell them apart only by
     * id, not by which method was called.
     */
    public void openPage(String id, Object p) { onPageEvent(id, p); }
    public void postAction(String id, Object p) { onPageEvent(id, p); }
    /**
     * Unlike postAction just above, this reaches onAppEvent.
     */
    public void postEvent(String id, Object p) { onAppEvent(id, p); }
    // ---- the names callers use for the same builders ----
    public CustomDialog createDialog(String b, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createScrollDialog(b, footnote, text, l, c); }
    public CustomDialog createAlertDialog(String b, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createScrollDialog(b, footnote, text, l, c); }
    public CustomDialog createOneButtonDialog(String b, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createScrollDialog(b, footnote, text, l, c); }
    public CustomDialog createMessageDialog(String b, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createScrollDialog(b, footnote, text, l, c); }
    public CustomDialog createConfirmDialog(String b, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createScrollDialog(b, footnote, text, l, c); }
    /**
     * Five arguments, so it cannot clash with the six-argument createCustomDialog forms.
     */
    public CustomDialog createCustomDialog(String b, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createScrollDialog(b, footnote, text, l, c); }
    /**
     * showDialog has four overloads in this class, told apart by arity and types: five arguments
     * give one button, six give two, three give a countdown and two send an app event.
     */
    public CustomDialog showDialog(String b, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createScrollDialog(b, footnote, text, l, c); }
    public CustomDialog showAlertDialog(String b, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createScrollDialog(b, footnote, text, l, c); }
    public CustomDialog showOneButtonDialog(String b, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createScrollDialog(b, footnote, text, l, c); }

    /**
     * The six-argument String aliases down to showTwoButtonDialog keep the order b1, b2, footnote,
     * text; only createPromptDialog reorders.
     */
    public CustomDialog createDialog(String b1, String b2, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createTwoButtonDialog(b1, b2, footnote, text, l, c); }
    public CustomDialog createConfirmDialog(String b1, String b2, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createTwoButtonDialog(b1, b2, footnote, text, l, c); }
    /**
     * Same arity as the abstract View form; a call whose first argument is the literal null
     * matches both and does not compile, so cast it to String or View. The same holds for the two
     * createDialog forms.
     */
    public CustomDialog createCustomDialog(String b1, String b2, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createTwoButtonDialog(b1, b2, footnote, text, l, c); }
    public CustomDialog createSubtitledDialog(String b1, String b2, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createTwoButtonDialog(b1, b2, footnote, text, l, c); }
    public CustomDialog showDialog(String b1, String b2, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createTwoButtonDialog(b1, b2, footnote, text, l, c); }
    public CustomDialog showConfirmDialog(String b1, String b2, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createTwoButtonDialog(b1, b2, footnote, text, l, c); }
    /**
     * Reorders: confirm becomes the first button, cancel the second, title the footnote. Example:
     * createPromptDialog("T", "body", "No", "Yes", l, true) calls createTwoButtonDialog("Yes",
     * "No", "T", "body", l, true).
     */
    public CustomDialog createPromptDialog(String title, String text, String cancel, String confirm, CustomDialog.DialogActionListener l, boolean c) { return createTwoButtonDialog(confirm, cancel, title, text, l, c); }
    public CustomDialog createLinkDialog(String b1, String b2, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createTwoButtonDialog(b1, b2, footnote, text, l, c); }
    public CustomDialog showTwoButtonDialog(String b1, String b2, String footnote, String text, CustomDialog.DialogActionListener l, boolean c) { return createTwoButtonDialog(b1, b2, footnote, text, l, c); }

    /**
     * The View first argument separates it from the six-String createDialog; the arguments pass in
     * the same order to the abstract createCustomDialog.
     */
    public CustomDialog createDialog(View v, String footnote, String b1, String b2, CustomDialog.DialogActionListener l, boolean c) { return createCustomDialog(v, footnote, b1, b2, l, c); }
    public CustomDialog createViewDialog(View v, String footnote, String b1, String b2, CustomDialog.DialogActionListener l, boolean c) { return createCustomDialog(v, footnote, b1, b2, l, c); }

    /**
     * The ten countdown aliases down to the three-argument showDialog pass message, millis and
     * callback unchanged to createCountdownDialog.
     */
    public DialogView createProgressDialog(String m, int millis, DialogFactory.TimeoutCallback cb) { return createCountdownDialog(m, millis, cb); }
    public DialogView createLoadingDialog(String m, int millis, DialogFactory.TimeoutCallback cb) { return createCountdownDialog(m, millis, cb); }
    public DialogView createTimeoutDialog(String m, int millis, DialogFactory.TimeoutCallback cb) { return createCountdownDialog(m, millis, cb); }
    public DialogView createWaitDialog(String m, int millis, DialogFactory.TimeoutCallback cb) { return createCountdownDialog(m, millis, cb); }
    public DialogView showProgress(String m, int millis, DialogFactory.TimeoutCallback cb) { return createCountdownDialog(m, millis, cb); }
    public DialogView showProgressDialog(String m, int millis, DialogFactory.TimeoutCallback cb) { return createCountdownDialog(m, millis, cb); }
    public DialogView showLoadingDialog(String m, int millis, DialogFactory.TimeoutCallback cb) { return createCountdownDialog(m, millis, cb); }
    public DialogView showWaitDialog(String m, int millis, DialogFactory.TimeoutCallback cb) { return createCountdownDialog(m, millis, cb); }
    public DialogView showTimeoutDialog(String m, int millis, DialogFactory.TimeoutCallback cb) { return createCountdownDialog(m, millis, cb); }
    public DialogView showDialog(String m, int millis, DialogFactory.TimeoutCallback cb) { return createCountdownDialog(m, millis, cb); }

    // ---- the names callers use for page events (navigation) and app events (host state) ----
    public void navigateTo(String id, Object p) { onPageEvent(id, p); }
    /**
     * Like the two-argument navigateTo above, this and every alias down to showPage reach
     * onPageEvent, whatever their names suggest.
     */
    public void showNotice(String id, Object p) { onPageEvent(id, p); }
    public void notifyHostEvent(String id, Object p) { onPageEvent(id, p); }
    public void handleEvent(String id, Object p) { onPageEvent(id, p); }
    public void sendMessage(String id, Object p) { onPageEvent(id, p); }
    public void sendHostMessage(String id, Object p) { onPageEvent(id, p); }
    /**
     * setHostData reaches onPageEvent while putHostData below reaches onAppEvent, so the two are
     * not interchangeable.
     */
    public void setHostData(String id, Object p) { onPageEvent(id, p); }
    public void showFragment(String id, Object p) { onPageEvent(id, p); }
    public void setData(String id, Object p) { onPageEvent(id, p); }
    public void postData(String id, Object p) { onPageEvent(id, p); }
    public void sendEvent(String id, Object p) { onPageEvent(id, p); }
    /**
     * The String parameter narrows only the compile-time type; the subclass still receives it as
     * Object.
     */
    public void sendStringEvent(String id, String p) { onPageEvent(id, p); }
    public void showServiceStatus(String id, Object p) { onPageEvent(id, p); }
    public void runHostAction(String id, Object p) { onPageEvent(id, p); }
    public void showPage(String id, Object p) { onPageEvent(id, p); }

    /**
     * The six aliases from here to putData reach onAppEvent instead.
     */
    public void notifyHost(String id, Object p) { onAppEvent(id, p); }
    public void putHostData(String id, Object p) { onAppEvent(id, p); }
    public void sendCommand(String id, Object p) { onAppEvent(id, p); }
    public void onAction(String id, Object p) { onAppEvent(id, p); }
    public void showDialog(String id, Object p) { onAppEvent(id, p); }
    public void putData(String id, Object p) { onAppEvent(id, p); }

    /**
     * Works on the shared DataManager directly and sends no event to either hook.
     */
    public void removeHostData(String key) { dataManager.remove(key); }

    /** What fragments send through FragmentBase.controlHost / postHostMsg: a firmware device to poll, a device to watch. */
    public void handleControl(int action, Object params) { triggerFW(action, params); }
    /**
     * postMessage goes to triggerLAT and handleControl to triggerFW; both targets do nothing here
     * unless a subclass overrides them.
     */
    public void postMessage(int action, Object params) { triggerLAT(action, params); }

    // ---- services (lite20.MainActivity binds them) ----
    public void regFWCheckerListener(FirmwareCallback callback) {}
    /**
     * regFWCheckerListener, this method and the three below are empty, so callers get no callbacks
     * and no action until a subclass overrides them.
     */
    public void regLATCheckerListener(HostEventListener listener) {}
    public void unregFWCheckerListener() {}
    public void triggerFW(int action, Object params) {}
    public void triggerLAT(int action, Object params) {}
    /**
     * Plain forward to regFWCheckerListener with the same listener.
     */
    public void addHostListener(FirmwareCallback listener) { regFWCheckerListener(listener); }
    public void removeHostListener(HostEventListener listener) { regLATCheckerListener(listener); }

    // ---- activity-result listeners ----
    public void addFragmentListener(FragmentEventListener listener) {
        // contains compares with equals, so a listener already present is not added again and each
        // result reaches it once.
        if (!fragmentListeners.contains(listener)) fragmentListeners.add(listener);
    }
    /**
     * Removes the first equal entry; removing one that was never added changes nothing.
     */
    public void removeFragmentListener(FragmentEventListener listener) { fragmentListeners.remove(listener); }
    /**
     * Both alias pairs here share the one list, so mixing names still keeps one entry per
     * listener.
     */
    public void addFragmentEventListener(FragmentEventListener l) { addFragmentListener(l); }
    public void removeFragmentEventListener(FragmentEventListener l) { removeFragmentListener(l); }
    public void addResultListener(FragmentEventListener l) { addFragmentListener(l); }
    public void removeResultListener(FragmentEventListener l) { removeFragmentListener(l); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The loop that follows walks a copy of the list, so a listener that removes itself or
        // adds another while handling a result neither throws ConcurrentModificationException nor
        // makes the loop skip an entry; each listener gets onBaseActivityResult and then
        // onHostActivityResult.
        super.onActivityResult(requestCode, resultCode, data);
        // Named calls: a Fragment listener's own onActivityResult would hide the interface default.
        for (FragmentEventListener l : new ArrayList<>(fragmentListeners)) { l.onBaseActivityResult(requestCode, resultCode, data); l.onHostActivityResult(requestCode, resultCode, data); }
    }

    // ---- data ----
    public DataManager getDataManager() { return dataManager; }
    /**
     * Second name for the same object; both getters return the one instance made with the
     * activity.
     */
    public DataManager getSharedObjects() { return dataManager; }

    /** Phones use the toolbar layout of the fragment bases; large screens too (one layout set). */
    public static boolean useDefaultToolbarLayout(Context context) { return true; }

    // ---- fragment registration (back key goes to the last registered fragment) ----
    public boolean registersOnAttach() { return false; }
    /**
     * Duplicates are ignored, so registering again does not move a fragment to the end; it only
     * becomes the back-key target again after it has been unregistered and registered once more.
     */
    public void registerFragment(HostDataListener fragment) {
        if (!registeredFragments.contains(fragment)) registeredFragments.add(fragment);
    }
    /**
     * A fragment left in the list keeps getting the back key for as long as it stays last.
     */
    public void unregisterFragment(HostDataListener fragment) { registeredFragments.remove(fragment); }

    @Override
    public void onBackPressed() {
        // With nothing registered, goBack pops one step or finishes; super.onBackPressed is never
        // called, so the platform's default back handling does not run.
        if (registeredFragments.isEmpty()) { goBack(); return; }
        // Only the last entry is asked, with no fallback: if its onBackKey does nothing, the key
        // is consumed and no step is popped.
        registeredFragments.get(registeredFragments.size() - 1).onBackKey();
    }

    // ---- the fragment stack ----
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The container is built in code rather than inflated and gets the fixed id
        // R.id.host_container, which every transaction below targets.
        FrameLayout container = new FrameLayout(this);
        container.setId(R.id.host_container);
        setContentView(container);
        // Runs on every creation, recreation included, and the result goes into this instance's
        // own DataManager.
        Object controller = createController();
        if (controller != null) dataManager.put("id_controller", controller);
        // After a restore the FragmentManager recreates the previous fragments itself, so adding
        // the initial fragment again would put a duplicate in the container.
        if (savedInstanceState == null) showInitialFragment();
    }

    protected void showInitialFragment() {
        // Added without addToBackStack, so this fragment is the root: goBack at a count of zero
        // finishes the activity rather than removing it.
        getFragmentManager().beginTransaction().add(R.id.host_container, createInitialFragment()).commit();
    }

    /**
     * openFragment, addFragment and addPage are the same push without animations; a 0 resource id
     * means no custom animation.
     */
    public void openFragment(Fragment fragment, String tag) { pushFragment(fragment, tag, 0, 0, 0, 0); }
    public void addFragment(Fragment fragment, String tag) { pushFragment(fragment, tag, 0, 0, 0, 0); }
    public void addPage(Fragment fragment, String tag) { pushFragment(fragment, tag, 0, 0, 0, 0); }

    public void openFragmentAnimated(Fragment fragment, String tag, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        pushFragment(fragment, tag, enterAnim, exitAnim, popEnterAnim, popExitAnim);
    }

    /** Replaces the shown fragment and puts the step on the back stack under tag. */
    public void pushFragment(Fragment fragment, String tag, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Set before replace so the animations apply to this step; the pop pair runs when goBack
        // or navigateTo pops it.
        ft.setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim);
        // The tag names both the fragment and the back-stack step, so navigateTo(tag) can pop back
        // to it and findFragmentByTag can find it; with a null tag the step is still pushed but
        // cannot be reached by name.
        ft.replace(R.id.host_container, fragment, tag).addToBackStack(tag).commit();
        try {
            // Runs the commit now so getCurrentFragment returns the new page as soon as
            // pushFragment returns; if the FragmentManager is already executing transactions it
            // throws IllegalStateException, and the catch leaves the commit queued.
            getFragmentManager().executePendingTransactions();
        } catch (IllegalStateException busy) {
            // Pushed while a page is being created (a router page): the step runs right after.
        }
    }

    public void showRootFragment(Fragment fragment) { showRootFragmentAnimated(fragment, null, 0, 0, 0, 0); }
    public void showRootFragment(Fragment fragment, String tag) { showRootFragmentAnimated(fragment, tag, 0, 0, 0, 0); }

    /** Clears the back stack and shows fragment as the new root. */
    public void showRootFragmentAnimated(Fragment fragment, String tag, int enterAnim, int exitAnim, int popEnterAnim, int popExitAnim) {
        FragmentManager fm = getFragmentManager();
        // A null name with POP_BACK_STACK_INCLUSIVE pops every step and leaves the root shown; the
        // replace below swaps that root without adding a step, so back from the new root finishes
        // the host.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().setCustomAnimations(enterAnim, exitAnim, popEnterAnim, popExitAnim)
                .replace(R.id.host_container, fragment, tag).commit();
        // Makes the new root current before returning, so getCurrentFragment called right after
        // returns it rather than the old root.
        fm.executePendingTransactions();
    }

    /** Pops back to the fragment with tag: to its back-stack step, or to the root when it is the root. */
    public void navigateTo(String tag) {
        FragmentManager fm = getFragmentManager();
        // popBackStackImmediate(tag, 0) pops down to the newest step named tag, leaving it on top,
        // and returns false when no step has that name; then every step is popped. Example: root
        // plus steps A, B, C: navigateTo("B") pops C only, while a tag that matches no step pops
        // C, B and A.
        if (!fm.popBackStackImmediate(tag, 0)) fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /** One step back; at the root the host finishes. */
    public void goBack() {
        FragmentManager fm = getFragmentManager();
        // The count covers pushed steps only, not the root: with one pushed page the pop shows the
        // root, and at the root the activity finishes.
        if (fm.getBackStackEntryCount() > 0) fm.popBackStackImmediate();
        else finishHost();
    }

    /**
     * Same pop-all as the fallback in navigateTo, leaving the root shown; no page event is sent.
     */
    public void closePages() { getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE); }

    /** Every caller passes a new fragment (the device tabs after the intro or a sign-out): it becomes the root. */
    public void removeFragment(Fragment fragment) { showRootFragment(fragment); }

    /**
     * The platform lookup checks the added fragments first, then those on the back stack;
     * findFragment is the same lookup.
     */
    public Fragment findFragmentByTag(String tag) { return getFragmentManager().findFragmentByTag(tag); }
    public Fragment findFragment(String tag) { return findFragmentByTag(tag); }
    /**
     * The fragment now in the container: the last pushed page, or the root when the stack is
     * empty; null until the initial fragment's commit has run.
     */
    public Fragment getCurrentFragment() { return getFragmentManager().findFragmentById(R.id.host_container); }

    /**
     * goBack reaches this at the root, so an override here runs on every close by the back key or
     * goBack.
     */
    public void finishHost() { finish(); }

    // ---- nested interfaces callers implement ----
    /** Fragments that wait for an activity result; implementers override one of the names. */
    public interface FragmentEventListener {
        /**
         * Only code that calls onActivityResult through the interface reaches this default; it
         * runs the base callback first, then the host one.
         */
        default void onActivityResult(int requestCode, int resultCode, Intent data) {
            onBaseActivityResult(requestCode, resultCode, data);
            onHostActivityResult(requestCode, resultCode, data);
        }
        /**
         * Both named callbacks are empty by default, so an implementer overrides just the one it
         * needs.
         */
        default void onBaseActivityResult(int requestCode, int resultCode, Intent data) {}
        default void onHostActivityResult(int requestCode, int resultCode, Intent data) {}
    }

    /** A registered fragment: the host hands it the back key. */
    public interface HostDataListener {
        /**
         * Called for the last registered fragment only; since onBackPressed pops nothing in that
         * case, the fragment has to call goBack or navigateTo itself for the stack to move.
         */
        void onBackKey();
    }

    /** What FWService reports: a status record and the progress of a device's upgrade. */
    public interface FwUpgradeCallback {
        void onStatus(Object status);
        void onProgress(int deviceId, int progress);
    }

    /** What LATService reports: a device came online or went offline. */
    public interface LatCallback {
        void onDeviceOnline(int deviceId);
        void onDeviceOffline(int deviceId);
    }

    /** A page's firmware listener; implementers override the names they use. */
    public interface FirmwareCallback extends FwUpgradeCallback {
        /**
         * Each report fans out to two names, onUpgradeResult first and then onFwStatus; an
         * implementer that overrides both runs both handlers for one report.
         */
        default void onStatus(Object status) { onUpgradeResult(status); onFwStatus(status); }
        /**
         * Progress fans out the same way: onUpgradeProgress first, then onFwProgress, with the
         * same device id and value.
         */
        default void onProgress(int deviceId, int progress) { onUpgradeProgress(deviceId, progress); onFwProgress(deviceId, progress); }
        default void onUpgradeResult(Object status) {}
        default void onFwStatus(Object status) {}
        default void onUpgradeProgress(int deviceId, int progress) {}
        default void onFwProgress(int deviceId, int progress) {}
    }

    /** A page's Wi-Fi change listener; implementers override the names they use. */
    public interface HostEventListener extends LatCallback {
        /**
         * Online fans out to onChlatDone then onChlatSuccess, offline to onChlatFailed then
         * onChlatFailure; overriding onDeviceOnline or onDeviceOffline itself bypasses both names.
         */
        default void onDeviceOnline(int deviceId) { onChlatDone(deviceId); onChlatSuccess(deviceId); }
        default void onDeviceOffline(int deviceId) { onChlatFailed(deviceId); onChlatFailure(deviceId); }
        default void onChlatDone(int deviceId) {}
        default void onChlatSuccess(int deviceId) {}
        default void onChlatFailed(int deviceId) {}
        default void onChlatFailure(int deviceId) {}
    }
}
