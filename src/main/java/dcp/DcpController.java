/*
 * Drives the shared DcpUtility from one process-wide controller. Discovery posts the scan command
 * on the main thread in timed steps. Each device command goes through send, which sets a
 * main-thread answer handler, a timeout and a repeat count, then sends to the device chosen with
 * setDevice. Answers arrive as Messages: what is 0 on timeout, otherwise obj is a DcpMessage. ok
 * reads its R parameter, and several handlers copy the U and Y values or the network fields onto
 * the selected device.
 */
package dcp;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

/**
 * LAN device discovery and commands over DCP (DcpUtility does the protocol). The DCP address and
 * port come from the "dcp" preferences ("address", "port"; broadcast 255.255.255.255:5978 when
 * unset); answers are received on "listen_port" (5978).
 */
public class DcpController {
    /**
     * Package-visible and volatile; every getInstance call with a context overwrites these from
     * preferences, keeping the current value as the default.
     */
    static volatile String address = "255.255.255.255";
    static volatile int port = 5978;
    static volatile int listenPort = 5978;
    /**
     * Passed to setCommand prefixed by its length, giving "27,1;M=FF:FF:FF:FF:FF:FF;D=ALL".
     */
    private static final String SCAN = "1;M=FF:FF:FF:FF:FF:FF;D=ALL";
    private static DcpController instance;
    private final DcpUtility utility = DcpUtility.getInstance();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * The target of every command; while it is null, send reports at once without sending.
     */
    private DcpDevice device;
    private DiscoveryListener discoveryListener;
    /**
     * Generation counter that startScan and stopScan both increase. A posted scan step acts only
     * if it still holds the current value, so a stopped or restarted scan's pending steps do
     * nothing.
     */
    private int scanRound;

    public interface DiscoveryListener {
        void onDiscovered();

        void onDiscoveryDone();
    }

    /** Check-password and bind answers; each operation reports through its own methods. */
    public interface BindCallback {
        /**
         * Every method defaults to doing nothing, so a caller overrides only the outcomes of the
         * operation it calls.
         */
        default void onPasswordCorrect() {}
        default void onPasswordWrong() {}
        default void onCheckPasswordTimeout() {}
        default void onReady() {}
        default void onSuccess() {}
        default void onFailure() {}
        default void onTimeout() {}
        default void onError() {}
    }

    public interface ResultCallback {
        default void onSuccess() {}
        default void onFailure() {}
        default void onTimeout() {}
        default void onError() {}
    }

    /**
     * These add no methods; they only name which operation a ResultCallback belongs to.
     */
    public interface PasswordCallback extends ResultCallback {}
    public interface RestartCallback extends ResultCallback {}
    public interface SettingsCallback extends ResultCallback {}
    public interface ModeCallback extends ResultCallback {}
    public interface NotifyCallback extends ResultCallback {}
    public interface RegisterCallback extends ResultCallback {}

    public interface MydlinkCallback {
        default void onAccessMydlinkInfoSuccess() {}
        default void onAccessMydlinkInfoError() {}
        default void onAccessMydlinkInfoTimeout() {}
        default void onFinish() {}
        default void onError() {}
        default void onTimeout() {}
    }

    public interface CloudCallback {
        void onConnectionSuccess();

        void onConnectionTimeout();
    }

    /**
     * Created lazily under the class lock. The context only refreshes the static settings, so a
     * null context returns the instance with the last values.
     */
    public static synchronized DcpController getInstance(Context context) {
        if (instance == null) {
            instance = new DcpController();
        }
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("dcp", Context.MODE_PRIVATE);
            address = prefs.getString("address", address);
            port = prefs.getInt("port", port);
            listenPort = prefs.getInt("listen_port", listenPort);
        }
        return instance;
    }

    /** Broadcasts the discovery request once a second for five seconds. */
    public void startScan(DiscoveryListener listener) {
        discoveryListener = listener;
        final int round = ++scanRound;
        utility.setAutoRegister(true);
        utility.requestStart();
        // Posts five sends at 0, 1, 2, 3 and 4 seconds. Each also reports onDiscovered once
        // devices exist, so a listener may be told several times.
        for (int i = 0; i < 5; i++) {
            main.postDelayed(() -> {
                // A command still waiting to be sent (a class-2 query of a found device) goes first.
                if (round == scanRound && utility.getCommand().isEmpty()) {
                    utility.setCommand(SCAN.length() + "," + SCAN);
                    if (discoveryListener != null && !getDevices().isEmpty()) discoveryListener.onDiscovered();
                }
            }, i * 1000L);
        }
        // The final report at 5.5 seconds, half a second after the last send, gives late answers
        // time to arrive; onDiscoveryDone always comes after any onDiscovered here.
        main.postDelayed(() -> {
            if (round == scanRound && discoveryListener != null) {
                if (!getDevices().isEmpty()) discoveryListener.onDiscovered();
                discoveryListener.onDiscoveryDone();
            }
        }, 5500L);
    }

    public void startDiscoveryWithTimeout(DiscoveryListener listener, int timeout) {
        startScan(listener);
    }

    public void stopScan() {
        // Bumping the round voids every step still posted, and clearing the listener stops reports
        // even from a step that is already running.
        scanRound++;
        discoveryListener = null;
        utility.releaseStart();
    }

    public void stopScanBabyCam() {
        stopScan();
    }

    /**
     * Cancels outstanding requests and clears DcpUtility's device, registered and unregistered
     * lists; the selected device is kept.
     */
    public void reset() {
        utility.cancelRequests();
        utility.resetDevices();
        utility.clearRegistered();
        utility.clearUnregistered();
    }

    public ArrayList<DcpDevice> getDevices() {
        List found = utility.getDevices();
        // Returns a new list each time, so callers can change it; a null list from DcpUtility
        // gives an empty one.
        return found == null ? new ArrayList<DcpDevice>() : new ArrayList<DcpDevice>(found);
    }

    public DcpDevice getDevice() {
        return device;
    }

    public void setDevice(DcpDevice device) {
        this.device = device;
    }

    public DcpDevice getSelectedDevice() {
        return device;
    }

    public String getDeviceAddress() {
        // Gives "" when no device is selected.
        return device == null ? "" : device.getIp();
    }

    /** The last message the device sent, for the setup logs. */
    public String getUrlInfo() {
        return utility.getLastSource();
    }

    public void disconnect() {
        utility.cancelRequests();
        utility.releaseStart();
    }

    /** Sends one command to the selected device, re-sent for up to 10 s; the handler gets the answer class or 0 on timeout. */
    private void send(String cls, String body, Handler.Callback answer) {
        // With no device, answer is called at once on the calling thread with what 0. Most
        // handlers read that as a timeout, but requestNetworkInfo reads it as a failure.
        if (device == null) {
            answer.handleMessage(Message.obtain(null, 0));
            return;
        }
        // The handler, timeout and repeat count are set before the send starts; a Handler built
        // with a callback passes every message to answer.
        utility.setHandler(new Handler(Looper.getMainLooper(), answer));
        utility.setTimeout(10000);
        utility.setRepeatCount(5);
        utility.requestStart();
        utility.sendCommandRepeated(device, cls, body);
    }

    private static boolean ok(Message msg) {
        // Only R=1 is success; a missing R, any other value, or a message without a DcpMessage (a
        // timeout) is not.
        return msg.obj instanceof DcpMessage && "1".equals(((DcpMessage) msg.obj).getParam("R"));
    }

    /** Class 2 signed with the password: R=1 when it is right. */
    public void checkPassword(String password, BindCallback callback) {
        // The password is stored on the device before sending, because the command is signed with
        // it, and it stays stored even when wrong.
        if (device != null) device.setPassword(password);
        send("2", "", msg -> {
            if (msg.what == 0) callback.onCheckPasswordTimeout();
            else if (ok(msg)) {
                DcpMessage m = (DcpMessage) msg.obj;
                // A right answer with a U value also records the mydlink number; an empty U keeps
                // the old number.
                if (!m.getParam("U").isEmpty()) device.setMydlinkNo(m.getParam("U"));
                callback.onPasswordCorrect();
            } else callback.onPasswordWrong();
            return true;
        });
    }

    /** Like checkPassword; a right password without a mydlink number reports onTimeout. */
    public void bindDevice(String password, BindCallback callback) {
        if (device != null) device.setPassword(password);
        send("2", "", msg -> {
            // Unlike checkPassword, a timeout is reported as onError and a wrong password as
            // onFailure.
            if (msg.what == 0) callback.onError();
            else if (!ok(msg)) callback.onFailure();
            else {
                DcpMessage m = (DcpMessage) msg.obj;
                // The number and token are written even when U is empty, overwriting any earlier
                // values.
                device.setMydlinkNo(m.getParam("U"));
                device.setCloudToken(m.getParam("Y"));
                if (m.getParam("U").isEmpty()) callback.onTimeout(); else callback.onSuccess();
            }
            return true;
        });
    }

    /**
     * Shared mapping: a timeout goes to onTimeout, R=1 to onSuccess, and anything else to
     * onFailure.
     */
    private Handler.Callback result(ResultCallback callback) {
        return msg -> {
            if (msg.what == 0) callback.onTimeout();
            else if (ok(msg)) callback.onSuccess();
            else callback.onFailure();
            return true;
        };
    }

    /** Class 7: the new device password (Base64). */
    public void setDevicePassword(String password, PasswordCallback callback) {
        // The password held before the change is kept, so it can be set again when the change is
        // refused.
        String old = device == null ? "" : device.getPassword();
        send("7", "P=" + app.net.Decoder.encode(password), msg -> {
            // On success the new password is stored, since later commands are signed with it; on
            // failure or timeout the earlier one is set again.
            if (ok(msg)) device.setPassword(password);
            else if (device != null) device.setPassword(old);
            return result(callback).handleMessage(msg);
        });
    }

    /** Class 9: restarts the web server (L) and the network (N). */
    public void restartServer(boolean webServer, boolean network, RestartCallback callback) {
        // Each flag becomes 1 or 0, so "L=1;N=0" restarts only the web server.
        send("9", "L=" + (webServer ? 1 : 0) + ";N=" + (network ? 1 : 0), result(callback));
    }

    /** Class 2 with G: the registration flag. */
    public void setMode(int flag, ModeCallback callback) {
        send("2", "G=" + flag, msg -> {
            // The answer carries the camera's mydlink number and cloud token (the bind waits for a new token).
            if (ok(msg)) {
                device.setMydlinkNo(((DcpMessage) msg.obj).getParam("U"));
                device.setCloudToken(((DcpMessage) msg.obj).getParam("Y"));
            }
            return result(callback).handleMessage(msg);
        });
    }

    public void setNotifyFlags(boolean webServer, boolean network, NotifyCallback callback) {
        // Sends the same class-9 body that restartServer sends, for example "L=0;N=1".
        send("9", "L=" + (webServer ? 1 : 0) + ";N=" + (network ? 1 : 0), result(callback));
    }

    public void setOperationMode(RegisterCallback callback) {
        // Sends class 2 with G=1 through the shared mapping; unlike setMode, the returned number
        // and token are not stored.
        send("2", "G=1", result(callback));
    }

    /** Class 3: network settings (50 http port, 51 https port, 23 ip). */
    public void requestNetworkInfo(SettingsCallback callback) {
        send("3", "", msg -> {
            // Any answer counts as success without checking R; only a timeout, which carries no
            // DcpMessage, is a failure.
            if (msg.obj instanceof DcpMessage) {
                DcpMessage m = (DcpMessage) msg.obj;
                // Each field is applied only when present; a port that is not a number makes
                // parseInt throw inside the handler.
                if (!m.getParam("50").isEmpty()) device.setHttpPort(Integer.parseInt(m.getParam("50")));
                if (!m.getParam("51").isEmpty()) device.setHttpsPort(Integer.parseInt(m.getParam("51")));
                if (!m.getParam("23").isEmpty()) device.setIp(m.getParam("23"));
                callback.onSuccess();
            } else callback.onFailure();
            return true;
        });
    }

    public void setNetworkDhcp(SettingsCallback callback) {
        // A class-3 body reported through the shared result mapping.
        send("3", "0=1;6=0;9=0", result(callback));
    }

    /** Class 4: the device's cloud location. */
    public void requestCloudUrl(CloudCallback callback) {
        send("4", "", msg -> {
            // Any answer, whatever its R, is reported as a connection success; its contents are
            // not read here.
            if (msg.what == 0) callback.onConnectionTimeout(); else callback.onConnectionSuccess();
            return true;
        });
    }

    /** Class 2 again, for the mydlink number and cloud token. */
    public void getMydlinkInfo(MydlinkCallback callback) {
        send("2", "", msg -> {
            // Each outcome fires two callbacks: the specific one first, then the general one,
            // which is onFinish after a success.
            if (msg.what == 0) {
                callback.onAccessMydlinkInfoTimeout();
                callback.onTimeout();
            } else if (ok(msg)) {
                DcpMessage m = (DcpMessage) msg.obj;
                device.setMydlinkNo(m.getParam("U"));
                device.setCloudToken(m.getParam("Y"));
                callback.onAccessMydlinkInfoSuccess();
                callback.onFinish();
            } else {
                callback.onAccessMydlinkInfoError();
                callback.onError();
            }
            return true;
        });
    }

    public void accessMydlink(MydlinkCallback callback) {
        // Sends the same class-2 request as getMydlinkInfo, with the same callbacks.
        getMydlinkInfo(callback);
    }
}
