/*
 * Shows up to four camera streams on one page of a multi-camera grid, using the devices at
 * positions page*4 to page*4+3 of a shared device list. onCreateView and onResume post INITVIEWS
 * to an internal handler. initViews binds each filled slot to a player and schedules staggered
 * CHECKCONNECT messages, which lead to DOCONNECT; that step either reuses an open tunnel or asks
 * the TunnelManager to open one, whose outcome returns through onEvent. Once a tunnel is ready,
 * handleConnectionReady takes command and player objects from shared registries, or creates them,
 * attaches them to the slot's view and checks privacy mode before playback starts. Per-slot
 * checking, ready and playing flags track progress; ready changes go to the pager callback, and
 * goBack waits until no slot is playing before asking that callback to close.
 */
package app.liveview;

import android.app.Fragment;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.camera.CameraCommands;
import app.camera.SystemToolsController;
import app.device.ActionType;
import app.device.AudioSettings;
import app.device.CameraData;
import app.device.CameraDevice;
import app.log.AppLog;
import app.device.DeviceInfo;
import app.net.ServerConfig;
import app.res.LayoutIds;
import res.StringRes;
import app.res.ViewIds;
import app.tunnel.TunnelListener;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;
import app.host.HostActivity;
import camera.connection.ComponentRegistry;
import camera.connection.PlayerController;
import camera.connection.PlayerRegistry;
import com.drarano.media.ui.MediaView;
import com.drarano.mydlink.fragment.view.MydlinkCamPlayer;

import java.lang.ref.WeakReference;
import java.util.Map;

public class MultiviewFragment extends Fragment implements TunnelListener, MydlinkCamPlayer.CameraPlayerListener {
    private static String tag = "CamMultiview";

    /**
     * Set in onPause, and by initViews when this page is not the active one. While it is true,
     * onEvent, handleConnectionReady, onCamError and onCamPlay do nothing, and onResume uses it to
     * decide whether to rebuild the slots.
     */
    private boolean paused = false;
    /**
     * Set only by goBack and cleared on view creation and resume. While it is true, onCamDestroy
     * posts READYTODESTROY once the last playing flag clears, and onDestroy skips stopAllViews.
     */
    private boolean goingBack = false;
    /**
     * Shared CameraData read from the host's data manager in initViews. It supplies the device
     * list, the active device, the lock state and the TunnelManager used by every connection step.
     */
    private CameraData pageData;
    /**
     * Page index read from the data manager in initViews and compared with pageIndex to decide
     * whether this page starts its streams.
     */
    private int activePage = 0;
    /**
     * This fragment's own page, taken from the "page" argument. Slot devices begin at list index
     * pageIndex*4.
     */
    private int pageIndex = 0;

    /**
     * A slot's flag is set by checkConnect when its check starts, and cleared by initViews and
     * stopAllViews. initViews schedules a check only for slots whose flag is false.
     */
    private boolean firstChecking = false;
    private boolean secondChecking = false;
    private boolean thirdChecking = false;
    private boolean fourthChecking = false;
    /**
     * A true ready flag means the slot has nothing left to wait for: it is empty, its device is
     * offline, its tunnel failed or closed, it started playing, or its privacy state was applied.
     * initViews sets all four true and then clears the flag of each filled slot.
     * onConnectionChecked always receives all four, and onCamAllReady acts only when all four are
     * true.
     */
    private boolean firstReady = false;
    private boolean secondReady = false;
    private boolean thirdReady = false;
    private boolean fourthReady = false;
    /**
     * Set in onCamPlay and cleared in onCamDestroy. goBack and onCamDestroy request closing only
     * when all four are false.
     */
    private boolean firstPlaying = false;
    private boolean secondPlaying = false;
    private boolean thirdPlaying = false;
    private boolean fourthPlaying = false;

    /**
     * Per-slot containers. initViews hides all four and shows only the slots that received a
     * device.
     */
    private LinearLayout firstLayout;
    private LinearLayout secondLayout;
    private LinearLayout thirdLayout;
    private LinearLayout fourthLayout;
    /**
     * Waiting overlays. They are shown for every slot in onPause and hidden for each filled slot
     * in initViews.
     */
    private LinearLayout firstWaitLayout;
    private LinearLayout secondWaitLayout;
    private LinearLayout thirdWaitLayout;
    private LinearLayout fourthWaitLayout;

    /**
     * Views supplied through setMediaViews and handed to player.setup in initPlayer. They stay
     * null until that setter is called.
     */
    private MediaView firstView;
    private MediaView secondView;
    private MediaView thirdView;
    private MediaView fourthView;

    private MydlinkCamPlayer firstPlayer;
    private MydlinkCamPlayer secondPlayer;
    private MydlinkCamPlayer thirdPlayer;
    private MydlinkCamPlayer fourthPlayer;

    /**
     * Devices of the four slots. Throughout the class, a device is routed to its slot by comparing
     * getId() with these fields in order, first to fourth, and the first match wins.
     */
    private CameraDevice firstDevice;
    private CameraDevice secondDevice;
    private CameraDevice thirdDevice;
    private CameraDevice fourthDevice;
    /**
     * The device whose audio follows the user's mute setting; every other slot is muted.
     * releaseDevice leaves this device's tunnel open, and its id is read there and in initViews,
     * so it must not be null when they run.
     */
    private CameraDevice activeDevice;

    /**
     * Pager callback. It may be null, and every use below is guarded.
     */
    private MultiviewPagerFragment.MultiviewCallback callback;
    private TunnelManager tunnelManager;

    /**
     * Handles UI reactions. msg.what carries a device id and msg.obj an ActionType.
     */
    private final MessageHandler messageHandler = new MessageHandler(this);

    /**
     * Drives the connection sequence. msg.what carries an Action ordinal and msg.obj an optional
     * CameraDevice.
     */
    private final ActionHandler actionHandler = new ActionHandler(this);

    /**
     * Holds the fragment only through a WeakReference, so a message still queued after the
     * fragment is collected finds null and is dropped. Because it is created in a field
     * initializer, it runs on the looper of the thread that constructed the fragment.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference fragment;
        public MessageHandler(MultiviewFragment frag) { fragment = new WeakReference(frag); }

        @Override
        public void handleMessage(Message msg) {
            // This cast of obj runs outside the try block, so every message sent here must carry
            // an ActionType or handleMessage throws before any guard.
            AppLog.info(tag, "mMsgHandler ", "Handler " + ((ActionType) msg.obj).name());
            try {
                MultiviewFragment frag = (MultiviewFragment) fragment.get();
                if (frag != null) {
                    int deviceId = msg.what;
                    // Messages for a device that is in none of the four slots are ignored, for
                    // example one from another page or one that arrives after the slots changed.
                    if (!frag.isDeviceValid(deviceId)) {
                        return;
                    }
                    switch ((ActionType) msg.obj) {
                        // showError with release true stops the slot and releases its tunnel and
                        // registry entries. The stream errors below pass false, which only stops
                        // playback and keeps the tunnel for a retry.
                        case Tunnel_Maximum_Connections:
                            frag.showError(deviceId, true, frag.getString(StringRes.maxConnections));
                            break;
                        case Stream_Video_Time_Out:
                        case Stream_Video_Unexpected_Header:
                        case Stream_Video_Unexpected_Content:
                        case Stream_Video_Init_Fail:
                        case Stream_Video_Error:
                            AppLog.info(tag, "mMsgHandler", "stream error " + deviceId);
                            frag.showError(deviceId, false, frag.getString(StringRes.streamError));
                            break;
                        case Tunnel_Server_Full:
                        case Tunnel_Invalid_Information_1:
                        case Tunnel_Msg_Not_Sent:
                        case Tunnel_Device_Not_Ready:
                        case Tunnel_Establish_Time_Out:
                        case Tunnel_Establish_Fail:
                        case Tunnel_Unexpected_Content:
                        case AIRPLANE_MODE:
                        case NO_INTERNET:
                        // Every tunnel-level failure, including airplane mode, no internet and a
                        // waiting-view time-out, gets the same message and the same full release.
                        case WaitView_Timeout:
                            AppLog.info(tag, "mMsgHandler", "tunnel error " + deviceId);
                            frag.showError(deviceId, true, frag.getString(StringRes.tunnelError));
                            break;
                        case Relay_Limit_Timeout:
                            frag.showTimeoutMessage(deviceId);
                            break;
                        // SHOW_PRIVACYMODE and HIDE_PRIVACYMODE come from checkPrivacyMode.
                        // setPlaying turns the slot's privacy overlay on or off, and in both cases
                        // marks the slot ready.
                        case SHOW_PRIVACYMODE:
                            frag.setPlaying(true, deviceId);
                            break;
                        case HIDE_PRIVACYMODE:
                            frag.setPlaying(false, deviceId);
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error(tag, "mMsgHandler", "Exception: " + e.getMessage());
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Uses the same weak-reference guard as MessageHandler. DOCONNECT and CHECKCONNECT must carry
     * the CameraDevice in obj and are skipped when it is null.
     */
    private static class ActionHandler extends Handler {
        private final WeakReference fragment;

        public ActionHandler(MultiviewFragment frag) {
            fragment = new WeakReference(frag);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                MultiviewFragment frag = (MultiviewFragment) fragment.get();
                if (frag != null) {
                    // A what outside the enum's range throws ArrayIndexOutOfBoundsException, which
                    // is caught and logged below.
                    Action action = Action.values()[msg.what];
                    if (action == Action.INITVIEWS) {
                        frag.initViews();
                    } else if (action == Action.DOCONNECT) {
                        CameraDevice device = (CameraDevice) msg.obj;
                        if (device != null) {
                            frag.doConnect(device);
                        }
                    } else if (action == Action.CHECKCONNECT) {
                        CameraDevice device = (CameraDevice) msg.obj;
                        if (device != null) {
                            frag.checkConnect(device);
                        }
                    } else if (action == Action.READYTODESTROY) {
                        if (frag.callback != null) {
                            frag.callback.onCloseRequested();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                AppLog.error(tag, "mActionHandler", "Exception: " + e.getMessage());
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Each constant's ordinal is sent as msg.what and mapped back with values(), so senders and
     * ActionHandler must use this same enum.
     */
    private enum Action { INITVIEWS, DOCONNECT, CHECKCONNECT, READYTODESTROY }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Missing arguments default to page 0. newInstance stores the page under the same "page"
        // key.
        pageIndex = getArguments() != null ? getArguments().getInt("page") : 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initViews, setActiveView and onPause use these fields without null checks, so the
        // inflated layout must contain every id looked up here.
        View v = inflater.inflate(LayoutIds.fragmentMultiview, container, false);

        firstLayout = (LinearLayout) v.findViewById(ViewIds.camLayout1);
        secondLayout = (LinearLayout) v.findViewById(ViewIds.camLayout2);
        thirdLayout = (LinearLayout) v.findViewById(ViewIds.camLayout3);
        fourthLayout = (LinearLayout) v.findViewById(ViewIds.camLayout4);
        firstPlayer = (MydlinkCamPlayer) v.findViewById(ViewIds.camPlayer1);
        secondPlayer = (MydlinkCamPlayer) v.findViewById(ViewIds.camPlayer2);
        thirdPlayer = (MydlinkCamPlayer) v.findViewById(ViewIds.camPlayer3);
        fourthPlayer = (MydlinkCamPlayer) v.findViewById(ViewIds.camPlayer4);
        firstWaitLayout = (LinearLayout) v.findViewById(ViewIds.waitLayout1);
        secondWaitLayout = (LinearLayout) v.findViewById(ViewIds.waitLayout2);
        thirdWaitLayout = (LinearLayout) v.findViewById(ViewIds.waitLayout3);
        fourthWaitLayout = (LinearLayout) v.findViewById(ViewIds.waitLayout4);

        paused = false;
        goingBack = false;

        // Posting from a separate thread means initViews runs later from the actionHandler queue,
        // not inside onCreateView, so the view hierarchy has already been returned when slots are
        // filled.
        new Thread(new Runnable() {
            public void run() {
                actionHandler.sendMessage(actionHandler.obtainMessage(Action.INITVIEWS.ordinal(), null));
            }
        }).start();

        return v;
    }

    private void initViews() {
        // The Integer unboxing on the next line throws if "id_activepage" is absent. ActionHandler
        // catches that exception and logs it, and no slot is set up.
        pageData = (CameraData) ((HostActivity) getActivity()).getDataManager().get("id_camera_data");
        activePage = (Integer) ((HostActivity) getActivity()).getDataManager().get("id_activepage");
        activeDevice = pageData.getActiveDevice();

        AudioSettings settings = AudioSettings.getInstance(getActivity());
        settings.setViewMode(AudioSettings.ViewMode.Quad);
        AudioSettings.setLocked(pageData.isLocked());

        AppLog.info(tag, "initViews", "nPage " + pageIndex + ", nActivePage " + activePage);

        // A page that is not the current one marks itself paused and stops here, so no player
        // starts. A later onResume sees paused and runs initViews again.
        if (pageIndex != activePage) {
            paused = true;
            return;
        }

        // All slots start hidden, unchecked and ready. Only slots that receive a device below
        // become visible and not ready.
        firstLayout.setVisibility(View.INVISIBLE);
        secondLayout.setVisibility(View.INVISIBLE);
        thirdLayout.setVisibility(View.INVISIBLE);
        fourthLayout.setVisibility(View.INVISIBLE);

        firstChecking = false;
        secondChecking = false;
        thirdChecking = false;
        fourthChecking = false;
        firstReady = true;
        secondReady = true;
        thirdReady = true;
        fourthReady = true;

        // Example: page 2 gives start 8. With 10 devices only indexes 8 and 9 exist, so the first
        // two slots are filled and shown, while the third and fourth stay invisible with ready
        // still true.
        int start = pageIndex * 4;
        if (start < pageData.getDevices().size()) {
            firstDevice = (CameraDevice) pageData.getDevices().get(start);
            if (firstDevice != null) {
                AppLog.info(tag, "initViews", "START " + start + ", " + firstDevice.getId());
                firstReady = false;
                firstLayout.setVisibility(View.VISIBLE);
                firstWaitLayout.setVisibility(View.GONE);
                initPlayer(firstPlayer, firstView, firstDevice);
                // If the active device sits on this page, setActiveView marks its player and
                // applies the mute rule at once.
                if (firstDevice.getId() == activeDevice.getId()) {
                    setActiveView(firstDevice);
                }
            }
        }

        if (start + 1 < pageData.getDevices().size()) {
            secondDevice = (CameraDevice) pageData.getDevices().get(start + 1);
            if (secondDevice != null) {
                AppLog.info(tag, "initViews", "START " + start + ", " + secondDevice.getId());
                secondReady = false;
                secondLayout.setVisibility(View.VISIBLE);
                secondWaitLayout.setVisibility(View.GONE);
                initPlayer(secondPlayer, secondView, secondDevice);
                if (secondDevice.getId() == activeDevice.getId()) {
                    setActiveView(secondDevice);
                }
            }
        }

        if (start + 2 < pageData.getDevices().size()) {
            thirdDevice = (CameraDevice) pageData.getDevices().get(start + 2);
            if (thirdDevice != null) {
                AppLog.info(tag, "initViews", "START " + start + ", " + thirdDevice.getId());
                thirdReady = false;
                thirdLayout.setVisibility(View.VISIBLE);
                thirdWaitLayout.setVisibility(View.GONE);
                initPlayer(thirdPlayer, thirdView, thirdDevice);
                if (thirdDevice.getId() == activeDevice.getId()) {
                    setActiveView(thirdDevice);
                }
            }
        }

        if (start + 3 < pageData.getDevices().size()) {
            fourthDevice = (CameraDevice) pageData.getDevices().get(start + 3);
            if (fourthDevice != null) {
                AppLog.info(tag, "initViews", "START " + start + ", " + fourthDevice.getId());
                fourthReady = false;
                fourthLayout.setVisibility(View.VISIBLE);
                fourthWaitLayout.setVisibility(View.GONE);
                initPlayer(fourthPlayer, fourthView, fourthDevice);
                if (fourthDevice.getId() == activeDevice.getId()) {
                    setActiveView(fourthDevice);
                }
            }
        }

        // Registering here is what lets onEvent receive tunnel results. onPause and stopAllViews
        // remove the listener again.
        tunnelManager = pageData.getTunnelManager();
        tunnelManager.addListener(this);

        // Checks are 2000 ms apart: the four slots start at 1000, 3000, 5000 and 7000 ms. The
        // checking flags were cleared above, so every filled slot is scheduled.
        int delay = 1000;
        if (firstDevice != null && !firstChecking) {
            actionHandler.sendMessageDelayed(actionHandler.obtainMessage(Action.CHECKCONNECT.ordinal(), firstDevice), delay);
        }
        if (secondDevice != null && !secondChecking) {
            actionHandler.sendMessageDelayed(actionHandler.obtainMessage(Action.CHECKCONNECT.ordinal(), secondDevice), delay + 2000);
        }
        if (thirdDevice != null && !thirdChecking) {
            actionHandler.sendMessageDelayed(actionHandler.obtainMessage(Action.CHECKCONNECT.ordinal(), thirdDevice), delay + 4000);
        }
        if (fourthDevice != null && !fourthChecking) {
            actionHandler.sendMessageDelayed(actionHandler.obtainMessage(Action.CHECKCONNECT.ordinal(), fourthDevice), delay + 6000);
        }
    }

    /**
     * Removes any status listener from the device, then sets up the player in quad mode with PTZ
     * off and this fragment as its listener, and shows a progress indicator. An offline device
     * gets the offline message instead of progress. A null device leaves the player untouched.
     */
    private void initPlayer(MydlinkCamPlayer player, MediaView view, CameraDevice device) {
        if (device != null) {
            device.setStatusListener(null);
            player.setup(device, view, AudioSettings.ViewMode.Quad);
            player.setPtzViewEnable(false);
            player.setListener(this);
            player.setActive(false);
            player.showMessage(false, "");
            player.showProgress(true);
            if (!device.isOnline()) {
                player.showProgress(false);
                player.showMessage(true, getString(StringRes.deviceOffline));
            }
        }
    }

    /**
     * Marks the slot as checking. An offline device ends its check at once: the slot is marked
     * ready and the flags are reported. An online device reports the unchanged flags and posts
     * DOCONNECT, which runs after this message on the same queue.
     */
    private void checkConnect(CameraDevice device) {
        setCheckingFlag(device.getId(), true);
        if (!device.isOnline()) {
            AppLog.info(tag, "checkConnect", "offline " + device.getId());
            setReadyFlag(device.getId(), true);
            if (callback != null) {
                callback.onConnectionChecked(firstReady, secondReady, thirdReady, fourthReady);
            }
            return;
        }
        AppLog.info(tag, "checkConnect", "start connect " + device.getId());
        if (callback != null) {
            callback.onConnectionChecked(firstReady, secondReady, thirdReady, fourthReady);
        }
        actionHandler.sendMessage(actionHandler.obtainMessage(Action.DOCONNECT.ordinal(), device));
    }

    /**
     * Reuses a tunnel when one exists. It copies the address, port slot 1 as the HTTP port, slot 2
     * as the HTTPS port, remote port 1 and the capabilities onto the device, then starts the
     * stream at once. Otherwise it asks the TunnelManager to connect, and the result arrives later
     * in onEvent.
     */
    private void doConnect(CameraDevice device) {
        if (device == null) return;

        AppLog.debug(tag, "doConnect", "id " + device.getId());

        // Connection info is looked up only when getTunnel returns a tunnel. A missing tunnel or
        // missing info both lead to a new connect.
        TunnelManager.ConnInfo info = tunnelManager.getTunnel(device.getId()) != null
                ? tunnelManager.getConnInfo(device.getId()) : null;

        if (info != null) {
            AppLog.info(tag, "doConnect", "tunnel found " + device.getId());

            device.setIp(info.getAddress());
            device.setPort(info.getPort(1));
            device.setHttpsPort(info.getPort(2));
            device.setRemotePort(info.getRemotePort(1));
            device.setCapabilities(info.getCapabilities());

            TunnelWorker.TunnelMode mode = info.getMode();
            // Any mode other than LOCAL or REMOTE, including null, is treated as a relay
            // connection.
            if (mode == TunnelWorker.TunnelMode.LOCAL) {
                device.setConnType(TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL);
            } else if (mode == TunnelWorker.TunnelMode.REMOTE) {
                device.setConnType(TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_REMOTE);
            } else {
                device.setConnType(TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_RELAY);
            }

            handleConnectionReady(device);
        } else {
            AppLog.info(tag, "doConnect", "createTunnel " + device.getId());
            DeviceInfo deviceInfo = buildDeviceInfo(device);
            tunnelManager.connect(deviceInfo, true);
        }
    }

    /**
     * Copies identification and authentication fields into the DeviceInfo given to
     * tunnelManager.connect. The numeric id is stored both as text and as an int, and the model is
     * converted to text.
     */
    private DeviceInfo buildDeviceInfo(CameraDevice device) {
        DeviceInfo info = new DeviceInfo();
        info.setDeviceKey(device.getDeviceKey());
        info.setId(String.valueOf(device.getId()));
        info.setDeviceId(device.getId());
        info.setMac(device.getMac());
        info.setName(device.getName());
        info.setModel(String.valueOf(device.getModel()));
        info.setDeviceType(device.getDeviceType());
        info.setIp(device.getIp());
        info.setAuthKey(device.getAuthKey());
        info.setSignature(device.getSignature());
        return info;
    }

    /**
     * Does nothing while paused. Otherwise it chooses HTTP or HTTPS and builds a ServerConfig,
     * then takes CameraCommands and PlayerController from registries keyed by device key, creating
     * them if absent. It binds the controller to the slot whose device id matches, applies the
     * mute rule and starts the privacy check, which decides whether playback starts.
     */
    private void handleConnectionReady(CameraDevice device) {
        if (paused) return;

        AppLog.debug(tag, "handleConnectionReady", "id " + device.getId());

        boolean isHttps = false;
        // Only these three connection types can turn on HTTPS; any other type keeps HTTP. Example:
        // capabilities 6 gives 6 & 2 = 2, so HTTPS; capabilities 5 gives 5 & 2 = 0, so HTTP.
        if (device.getConnType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_LOCAL
                || device.getConnType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_REMOTE
                || device.getConnType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_RELAY) {
            // capability bit 2 marks HTTPS support
            isHttps = (device.getCapabilities() & 2) != 0;
            // For relay connections, a per-device entry in the "IsHttps" preferences, keyed by the
            // device id as text, can force HTTP. A missing key defaults to true and keeps the
            // capability result. A failure while reading the preferences is printed and leaves
            // isHttps as computed.
            if (device.getConnType() == TunnelWorker.TunnelConnType.TUNNEL_CONN_TYPE_RELAY) {
                try {
                    SharedPreferences prefs = getActivity().getSharedPreferences("IsHttps", 0);
                    if (prefs.getBoolean(String.valueOf(device.getId()), true)) {
                        // keep isHttps
                    } else {
                        isHttps = false;
                        AppLog.info("tagsecurity", "", "get prefs, mIsHttps=false");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Host and ports come from the device as doConnect or onEvent last updated it. The domain
        // carries the device id as text, and the protocol is fixed to a single scheme from
        // isHttps.
        ServerConfig config = new ServerConfig();
        config.host = device.getIp();
        config.port = device.getPort();
        config.httpsPort = device.getHttpsPort();
        config.username = "admin";
        config.password = device.getPassword();
        config.context = getActivity();
        config.domain = String.valueOf(device.getId());
        if (isHttps) {
            config.protocol = ServerConfig.Protocol.ONLY_HTTPS;
        } else {
            config.protocol = ServerConfig.Protocol.ONLY_HTTP;
        }

        // One CameraCommands per device key is created on first use, configured with channel,
        // stream profile and PTZ info, and registered. Later connections reuse it until
        // releaseDevice unregisters it.
        CameraCommands commands = ComponentRegistry.getInstance().get(device.getDeviceKey());
        if (commands == null) {
            commands = new CameraCommands(config, device.getFirmwareVersion());
            commands.setChannel(device.getChannel());
            commands.setStreamProfile(device.getStreamProfile());
            commands.setDeviceInfo(device.getPtzInfo());
            ComponentRegistry.getInstance().register(device.getDeviceKey(), commands);
        }

        // An existing controller is reused as it is, keeping the HTTPS choice and tunnel manager
        // it was created with. A new one receives the current values. Either way it is registered
        // at the end of this method.
        PlayerController player = PlayerRegistry.getInstance().get(device.getDeviceKey());
        if (player == null) {
            player = new PlayerController(getActivity(), device, isHttps, tunnelManager);
            player.setDeviceInfo(device);
        }

        // When no slot matches the device id, no view is attached and no privacy check runs, but
        // the controller is still registered below.
        if (firstDevice != null && firstDevice.getId() == device.getId()) {
            firstPlayer.setDevice(firstDevice);
            firstPlayer.setPlayerController(player);
            player.setMediaView(firstPlayer.getSurfaceView());
            // Only the active device follows the global mute setting; every other slot is muted.
            if (firstDevice.getId() == activeDevice.getId()) {
                player.setMute(AudioSettings.isMuted());
            } else {
                player.setMute(true);
            }
            checkPrivacyMode(firstDevice, commands, firstPlayer);
        } else if (secondDevice != null && secondDevice.getId() == device.getId()) {
            secondPlayer.setDevice(secondDevice);
            secondPlayer.setPlayerController(player);
            player.setMediaView(secondPlayer.getSurfaceView());
            if (secondDevice.getId() == activeDevice.getId()) {
                player.setMute(AudioSettings.isMuted());
            } else {
                player.setMute(true);
            }
            checkPrivacyMode(secondDevice, commands, secondPlayer);
        } else if (thirdDevice != null && thirdDevice.getId() == device.getId()) {
            thirdPlayer.setDevice(thirdDevice);
            thirdPlayer.setPlayerController(player);
            player.setMediaView(thirdPlayer.getSurfaceView());
            if (thirdDevice.getId() == activeDevice.getId()) {
                player.setMute(AudioSettings.isMuted());
            } else {
                player.setMute(true);
            }
            checkPrivacyMode(thirdDevice, commands, thirdPlayer);
        } else if (fourthDevice != null && fourthDevice.getId() == device.getId()) {
            fourthPlayer.setDevice(fourthDevice);
            fourthPlayer.setPlayerController(player);
            player.setMediaView(fourthPlayer.getSurfaceView());
            if (fourthDevice.getId() == activeDevice.getId()) {
                player.setMute(AudioSettings.isMuted());
            } else {
                player.setMute(true);
            }
            checkPrivacyMode(fourthDevice, commands, fourthPlayer);
        }

        // Registering after binding makes the controller visible to updateViewState and lets
        // releaseDevice remove it later.
        PlayerRegistry registry = PlayerRegistry.getInstance();
        registry.register(device.getDeviceKey(), player);
    }

    /**
     * First posts HIDE_PRIVACYMODE, so the slot starts without the overlay and counts as ready,
     * then sends a video quality request. In the async result, an "enable" of "1" or "yes" posts
     * SHOW_PRIVACYMODE. A null map, a missing key, any other value, or an exception while sending
     * calls releasePlayer, which calls startPlay. A null commands or player skips everything.
     */
    protected void checkPrivacyMode(CameraDevice device, CameraCommands commands, MydlinkCamPlayer player) {
        if (commands != null && player != null) {
            try {
                // msg.what carries the device id so MessageHandler can route the overlay change to
                // the right slot.
                messageHandler.sendMessage(messageHandler.obtainMessage(device.getId(), ActionType.HIDE_PRIVACYMODE));
                commands.sendVideoQuality(new SystemToolsController.ConfigMapListener() {
                    public void onResult(Map map) {
                        if (map == null) {
                            releasePlayer(player);
                            return;
                        }
                        String enable = (String) map.get("enable");
                        if (enable != null) {
                            // The match ignores letter case. Example: "YES" becomes "yes" and
                            // shows the overlay, while "0" or "no" goes to releasePlayer.
                            enable = enable.toLowerCase();
                            if (!enable.equals("1") && !enable.equals("yes")) {
                                releasePlayer(player);
                                return;
                            }
                            messageHandler.sendMessage(messageHandler.obtainMessage(device.getId(), ActionType.SHOW_PRIVACYMODE));
                        } else {
                            releasePlayer(player);
                        }
                    }
                });
            } catch (Exception e) {
                releasePlayer(player);
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the flag of the first slot whose device has this id; an id that matches no slot changes
     * nothing. Callers read all four flags right afterwards to report them.
     */
    private void setReadyFlag(int deviceId, boolean ready) {
        if (firstDevice != null && firstDevice.getId() == deviceId) {
            firstReady = ready;
        } else if (secondDevice != null && secondDevice.getId() == deviceId) {
            secondReady = ready;
        } else if (thirdDevice != null && thirdDevice.getId() == deviceId) {
            thirdReady = ready;
        } else if (fourthDevice != null && fourthDevice.getId() == deviceId) {
            fourthReady = ready;
        }
    }

    /**
     * Same slot matching as setReadyFlag, applied to the checking flags; only checkConnect sets a
     * flag to true.
     */
    private void setCheckingFlag(int deviceId, boolean checking) {
        if (firstDevice != null && firstDevice.getId() == deviceId) {
            firstChecking = checking;
        } else if (secondDevice != null && secondDevice.getId() == deviceId) {
            secondChecking = checking;
        } else if (thirdDevice != null && thirdDevice.getId() == deviceId) {
            thirdChecking = checking;
        } else if (fourthDevice != null && fourthDevice.getId() == deviceId) {
            fourthChecking = checking;
        }
    }

    /**
     * Returns true when any slot holds a device with this id. Empty slots never match.
     */
    private boolean isDeviceValid(int deviceId) {
        if ((firstDevice == null || firstDevice.getId() != deviceId)
                && (secondDevice == null || secondDevice.getId() != deviceId)
                && (thirdDevice == null || thirdDevice.getId() != deviceId)
                && (fourthDevice == null || fourthDevice.getId() != deviceId)) {
            AppLog.info(tag, "isDeviceValid", "Not my device!!! " + deviceId);
            return false;
        }
        return true;
    }

    /**
     * Calls startPlay on the player; null is ignored. Used by checkPrivacyMode whenever privacy
     * mode is not reported as enabled.
     */
    void releasePlayer(MydlinkCamPlayer player) {
        if (player != null) {
            player.startPlay();
        }
    }

    /**
     * Stores the page under "page", which onCreate reads back into pageIndex.
     */
    public static MultiviewFragment newInstance(int page) {
        MultiviewFragment fragment = new MultiviewFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Ignored while paused or for devices in no slot. READY copies capabilities and fresh
     * connection info onto the slot's device and calls handleConnectionReady. ERROR, CLOSED and
     * NOT_READY mark the slot ready, report the flags and post a tunnel error to MessageHandler.
     */
    @Override
    public void onEvent(int deviceId, Object data) {
        if (!paused) {
            try {
                if (isDeviceValid(deviceId)) {
                    TunnelManager.TunnelResult result = (TunnelManager.TunnelResult) data;
                    if (result != null) {
                        TunnelWorker.TunnelConnState state = result.getState();
                        TunnelManager.ConnInfo info;
                        if (state == TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_READY) {
                            AppLog.info(tag, "onEventRcv", "TUNNEL_CONN_STATE_READY " + deviceId);
                            AppLog.info(tag, "onEventRcv", "getType " + result.getConnType());
                            AppLog.info(tag, "onEventRcv", "getCap " + result.getDevice().getCapabilities());
                            // The first slot also takes the connection type from the result; the
                            // other three keep the type already on their device, which
                            // handleConnectionReady uses to choose HTTP or HTTPS. When getConnInfo
                            // returns null, the slot is left waiting with its flags unchanged.
                            if (firstDevice != null && firstDevice.getId() == deviceId) {
                                firstDevice.setCapabilities(result.getDevice().getCapabilities());
                                firstDevice.setConnType(result.getConnType());
                                info = tunnelManager.getConnInfo(firstDevice.getId());
                                if (info != null) {
                                    firstDevice.setIp(info.getAddress());
                                    firstDevice.setPort(info.getPort(1));
                                    firstDevice.setHttpsPort(info.getPort(2));
                                    firstDevice.setRemotePort(info.getRemotePort(1));
                                    handleConnectionReady(firstDevice);
                                }
                            } else if (secondDevice != null && secondDevice.getId() == deviceId) {
                                secondDevice.setCapabilities(result.getDevice().getCapabilities());
                                info = tunnelManager.getConnInfo(secondDevice.getId());
                                if (info != null) {
                                    secondDevice.setIp(info.getAddress());
                                    secondDevice.setPort(info.getPort(1));
                                    secondDevice.setHttpsPort(info.getPort(2));
                                    secondDevice.setRemotePort(info.getRemotePort(1));
                                    handleConnectionReady(secondDevice);
                                }
                            } else if (thirdDevice != null && thirdDevice.getId() == deviceId) {
                                thirdDevice.setCapabilities(result.getDevice().getCapabilities());
                                info = tunnelManager.getConnInfo(thirdDevice.getId());
                                if (info != null) {
                                    thirdDevice.setIp(info.getAddress());
                                    thirdDevice.setPort(info.getPort(1));
                                    thirdDevice.setHttpsPort(info.getPort(2));
                                    thirdDevice.setRemotePort(info.getRemotePort(1));
                                    handleConnectionReady(thirdDevice);
                                }
                            } else if (fourthDevice != null && fourthDevice.getId() == deviceId) {
                                fourthDevice.setCapabilities(result.getDevice().getCapabilities());
                                info = tunnelManager.getConnInfo(fourthDevice.getId());
                                if (info != null) {
                                    fourthDevice.setIp(info.getAddress());
                                    fourthDevice.setPort(info.getPort(1));
                                    fourthDevice.setHttpsPort(info.getPort(2));
                                    fourthDevice.setRemotePort(info.getRemotePort(1));
                                    handleConnectionReady(fourthDevice);
                                }
                            }
                        } else if (state == TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_ERROR) {
                            AppLog.info(tag, "onEventRcv", "TUNNEL_CONN_STATE_ERROR " + deviceId);
                            // The slot counts as ready before its error is shown, so the pager
                            // sees its check as finished.
                            setReadyFlag(deviceId, true);
                            if (callback != null) {
                                callback.onConnectionChecked(firstReady, secondReady, thirdReady, fourthReady);
                            }

                            // Both ESTABLISH_FAIL and FAILED_CONNECT_RELAY_SERVER post
                            // Tunnel_Establish_Fail. An error code not listed here posts nothing,
                            // which leaves the slot ready with no message.
                            if (result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_CONNECT_TIMEOUT) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(deviceId, ActionType.Tunnel_Establish_Time_Out));
                            } else if (result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_UNEXPECTED_CONTENT) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(deviceId, ActionType.Tunnel_Unexpected_Content));
                            } else if (result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_ESTABLISH_FAIL) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(deviceId, ActionType.Tunnel_Establish_Fail));
                            } else if (result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_MAX_USERS) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(deviceId, ActionType.Tunnel_Maximum_Connections));
                            } else if (result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER_INVALID_INFORMATION_1) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(deviceId, ActionType.Tunnel_Invalid_Information_1));
                            } else if (result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(deviceId, ActionType.Tunnel_Device_Not_Ready));
                            } else if (result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_FAILED_CONNECT_RELAY_SERVER) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(deviceId, ActionType.Tunnel_Establish_Fail));
                            } else if (result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_RELAY_SERVER_FULL) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(deviceId, ActionType.Tunnel_Server_Full));
                            } else if (result.getErrorCode() == TunnelWorker.TunnelErrorCode.TUNNEL_ERROR_CODE_DEVICE_NOT_READY_TUNNEL_MSG_NOT_SENT) {
                                messageHandler.sendMessage(messageHandler.obtainMessage(deviceId, ActionType.Tunnel_Msg_Not_Sent));
                            }
                        } else if (state == TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_CLOSED) {
                            AppLog.info(tag, "onEventRcv", "TUNNEL_CONN_STATE_CLOSED " + deviceId);
                            setReadyFlag(deviceId, true);
                            if (callback != null) {
                                callback.onConnectionChecked(firstReady, secondReady, thirdReady, fourthReady);
                            }
                            // A closed tunnel is reported as an establish time-out. This message,
                            // like the not-ready case below, reaches showError with release true.
                            messageHandler.sendMessage(messageHandler.obtainMessage(deviceId, ActionType.Tunnel_Establish_Time_Out));
                        } else if (state == TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_NOT_READY) {
                            AppLog.info(tag, "onEventRcv", "TUNNEL_CONN_STATE_NOT_READY " + deviceId);
                            setReadyFlag(deviceId, true);
                            if (callback != null) {
                                callback.onConnectionChecked(firstReady, secondReady, thirdReady, fourthReady);
                            }
                            messageHandler.sendMessage(messageHandler.obtainMessage(deviceId, ActionType.Tunnel_Device_Not_Ready));
                        }
                    }
                }
            } catch (Exception e) {
                AppLog.error(tag, "onEventRcv", "Exception: " + e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * initViews overwrites activePage from the data manager, so this value holds only until the
     * next initViews.
     */
    public void setActivePage(int page) {
        activePage = page;
    }

    /**
     * Marks the page paused, covers every slot with its overlay, stops tunnel events, disables
     * audio, refreshes the players and stops each with stopPlay(false). Devices, flags and
     * registry entries are kept, so onResume can rebuild through initViews.
     */
    @Override
    public void onPause() {
        super.onPause();
        AppLog.debug(tag, "onPause", "nPage " + pageIndex);
        paused = true;
        firstWaitLayout.setVisibility(View.VISIBLE);
        secondWaitLayout.setVisibility(View.VISIBLE);
        thirdWaitLayout.setVisibility(View.VISIBLE);
        fourthWaitLayout.setVisibility(View.VISIBLE);
        if (tunnelManager != null) {
            tunnelManager.removeListener(this);
        }
        AudioSettings.setEnabled(false);
        refreshPlayers();

        if (firstPlayer != null) {
            firstPlayer.stopPlay(false);
        }
        if (secondPlayer != null) {
            secondPlayer.stopPlay(false);
        }
        if (thirdPlayer != null) {
            thirdPlayer.stopPlay(false);
        }
        if (fourthPlayer != null) {
            fourthPlayer.stopPlay(false);
        }
    }

    /**
     * Refreshes only slots that have a device. getActivity() is dereferenced, so the fragment must
     * be attached; the refresh itself runs on the UI thread.
     */
    public void refreshPlayers() {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                if (firstDevice != null && firstPlayer != null) {
                    firstPlayer.refresh();
                }
                if (secondDevice != null && secondPlayer != null) {
                    secondPlayer.refresh();
                }
                if (thirdDevice != null && thirdPlayer != null) {
                    thirdPlayer.refresh();
                }
                if (fourthDevice != null && fourthPlayer != null) {
                    fourthPlayer.refresh();
                }
            }
        });
    }

    /**
     * Only defers to the superclass; visibility changes are handled through onPause and onResume.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Rebuilds only after a pause or after initViews found the page inactive. The first resume
     * after onCreateView finds paused false and leaves the work to the INITVIEWS message already
     * posted there.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (paused) {
            AppLog.debug(tag, "onResume", "nPage " + pageIndex);
            paused = false;
            goingBack = false;

            (new Thread(new Runnable() {
                public void run() {
                    actionHandler.sendMessage(actionHandler.obtainMessage(Action.INITVIEWS.ordinal(), null));
                }
            })).start();
        }
    }

    /**
     * When goBack has run, stopAllViews is skipped here.
     */
    @Override
    public void onDestroy() {
        AppLog.debug(tag, "onDestroy", "nPage " + pageIndex);
        if (!goingBack) {
            stopAllViews();
        }
        super.onDestroy();
    }

    /**
     * Unlike onPause, stops every player with stopPlay(true). It then releases each slot's device
     * and clears its checking flag; the slot device fields stay set.
     */
    private void stopAllViews() {
        if (tunnelManager != null) {
            tunnelManager.removeListener(this);
        }

        if (firstPlayer != null) {
            firstPlayer.stopPlay(true);
        }
        if (secondPlayer != null) {
            secondPlayer.stopPlay(true);
        }
        if (thirdPlayer != null) {
            thirdPlayer.stopPlay(true);
        }
        if (fourthPlayer != null) {
            fourthPlayer.stopPlay(true);
        }

        if (firstDevice != null) {
            releaseDevice(firstDevice);
            firstChecking = false;
        }
        if (secondDevice != null) {
            releaseDevice(secondDevice);
            secondChecking = false;
        }
        if (thirdDevice != null) {
            releaseDevice(thirdDevice);
            thirdChecking = false;
        }
        if (fourthDevice != null) {
            releaseDevice(fourthDevice);
            fourthChecking = false;
        }
    }

    /**
     * Removes the device's status listener and its CameraCommands and PlayerController from the
     * registries. It closes the tunnel for every device except the active one, whose tunnel is
     * left open.
     */
    private void releaseDevice(CameraDevice device) {
        if (device != null) {
            AppLog.debug(tag, "stopAll", "nPage " + pageIndex + ", " + device.getId());
            device.setStatusListener(null);
            ComponentRegistry.getInstance().unregister(device.getDeviceKey());
            PlayerRegistry registry = PlayerRegistry.getInstance();
            registry.unregister(device.getDeviceKey());
            if (device.getId() != activeDevice.getId()) {
                if (tunnelManager != null) {
                    tunnelManager.closeTunnel(device.getId());
                }
            }
        }
    }

    /**
     * Stores the device as active, both locally and in the shared CameraData. Clears the active
     * mark on all four players, sets it on the first matching slot and reapplies muting. A device
     * in no slot leaves all four inactive. All four players must exist, because setActive is
     * called on each without a check.
     */
    private void setActiveView(CameraDevice device) {
        AppLog.info(tag, "setActiveView", "id " + device.getId());
        activeDevice = device;
        pageData.setActiveDevice(device);

        firstPlayer.setActive(false);
        secondPlayer.setActive(false);
        thirdPlayer.setActive(false);
        fourthPlayer.setActive(false);

        if (firstDevice != null && firstDevice.getId() == device.getId()) {
            firstPlayer.setActive(true);
        } else if (secondDevice != null && secondDevice.getId() == device.getId()) {
            secondPlayer.setActive(true);
        } else if (thirdDevice != null && thirdDevice.getId() == device.getId()) {
            thirdPlayer.setActive(true);
        } else if (fourthDevice != null && fourthDevice.getId() == device.getId()) {
            fourthPlayer.setActive(true);
        }

        updateViewState();
    }

    /**
     * Applies the mute rule to each slot whose controller is already registered. Slots whose
     * controller is registered later get the same rule in handleConnectionReady.
     */
    public void updateViewState() {
        if (firstDevice != null) {
            PlayerRegistry registry = PlayerRegistry.getInstance();
            PlayerController player = registry.get(firstDevice.getDeviceKey());
            if (player != null) {
                if (firstDevice.getId() == activeDevice.getId()) {
                    player.setMute(AudioSettings.isMuted());
                } else {
                    player.setMute(true);
                }
            }
        }
        if (secondDevice != null) {
            PlayerRegistry registry = PlayerRegistry.getInstance();
            PlayerController player = registry.get(secondDevice.getDeviceKey());
            if (player != null) {
                if (secondDevice.getId() == activeDevice.getId()) {
                    player.setMute(AudioSettings.isMuted());
                } else {
                    player.setMute(true);
                }
            }
        }
        if (thirdDevice != null) {
            PlayerRegistry registry = PlayerRegistry.getInstance();
            PlayerController player = registry.get(thirdDevice.getDeviceKey());
            if (player != null) {
                if (thirdDevice.getId() == activeDevice.getId()) {
                    player.setMute(AudioSettings.isMuted());
                } else {
                    player.setMute(true);
                }
            }
        }
        if (fourthDevice != null) {
            PlayerRegistry registry = PlayerRegistry.getInstance();
            PlayerController player = registry.get(fourthDevice.getDeviceKey());
            if (player != null) {
                if (fourthDevice.getId() == activeDevice.getId()) {
                    player.setMute(AudioSettings.isMuted());
                } else {
                    player.setMute(true);
                }
            }
        }
    }

    /**
     * Acts on the first matching slot that has a player. With release true it goes through
     * resetTunnel; with false it only stops playback. Either way the progress indicator is hidden,
     * the error state is shown and the message is displayed.
     */
    private void showError(int deviceId, boolean release, String message) {
        if (firstDevice != null && firstDevice.getId() == deviceId) {
            if (firstPlayer != null) {
                if (release) {
                    resetTunnel(firstDevice);
                } else {
                    firstPlayer.stopPlay(false);
                }
                firstPlayer.showProgress(false);
                firstPlayer.showErrorState();
                firstPlayer.showMessage(true, message);
            }
        } else if (secondDevice != null && secondDevice.getId() == deviceId) {
            if (secondPlayer != null) {
                if (release) {
                    resetTunnel(secondDevice);
                } else {
                    secondPlayer.stopPlay(false);
                }
                secondPlayer.showProgress(false);
                secondPlayer.showErrorState();
                secondPlayer.showMessage(true, message);
            }
        } else if (thirdDevice != null && thirdDevice.getId() == deviceId) {
            if (thirdPlayer != null) {
                if (release) {
                    resetTunnel(thirdDevice);
                } else {
                    thirdPlayer.stopPlay(false);
                }
                thirdPlayer.showProgress(false);
                thirdPlayer.showErrorState();
                thirdPlayer.showMessage(true, message);
            }
        } else if (fourthDevice != null && fourthDevice.getId() == deviceId) {
            if (fourthPlayer != null) {
                if (release) {
                    resetTunnel(fourthDevice);
                } else {
                    fourthPlayer.stopPlay(false);
                }
                fourthPlayer.showProgress(false);
                fourthPlayer.showErrorState();
                fourthPlayer.showMessage(true, message);
            }
        }
    }

    /**
     * Shows the relay time-out message without stopping the player or changing any flag.
     */
    private void showTimeoutMessage(int deviceId) {
        if (firstDevice != null && firstDevice.getId() == deviceId) {
            if (firstPlayer != null) {
                firstPlayer.showMessage(true, getString(StringRes.relayTimeout));
            }
        } else if (secondDevice != null && secondDevice.getId() == deviceId) {
            if (secondPlayer != null) {
                secondPlayer.showMessage(true, getString(StringRes.relayTimeout));
            }
        } else if (thirdDevice != null && thirdDevice.getId() == deviceId) {
            if (thirdPlayer != null) {
                thirdPlayer.showMessage(true, getString(StringRes.relayTimeout));
            }
        } else if (fourthDevice != null && fourthDevice.getId() == deviceId) {
            if (fourthPlayer != null) {
                fourthPlayer.showMessage(true, getString(StringRes.relayTimeout));
            }
        }
    }

    /**
     * Stops the slot's player with stopPlay(false), then calls releaseDevice. The next connect for
     * this device therefore creates new commands and a new controller, and, unless it is the
     * active device, a new tunnel.
     */
    private void resetTunnel(CameraDevice device) {
        AppLog.debug(tag, "resetTunnel", "nPage " + pageIndex + ", " + device.getId());
        if (firstDevice != null && firstDevice.getId() == device.getId()) {
            if (firstPlayer != null) {
                firstPlayer.stopPlay(false);
            }
        } else if (secondDevice != null && secondDevice.getId() == device.getId()) {
            if (secondPlayer != null) {
                secondPlayer.stopPlay(false);
            }
        } else if (thirdDevice != null && thirdDevice.getId() == device.getId()) {
            if (thirdPlayer != null) {
                thirdPlayer.stopPlay(false);
            }
        } else if (fourthDevice != null && fourthDevice.getId() == device.getId()) {
            if (fourthPlayer != null) {
                fourthPlayer.stopPlay(false);
            }
        }
        releaseDevice(device);
    }

    /**
     * Turns the slot's privacy overlay on or off. Both directions mark the slot ready, which lets
     * onCamAllReady go ahead.
     */
    private void setPlaying(boolean playing, int deviceId) {
        if (firstDevice != null && firstDevice.getId() == deviceId) {
            if (firstPlayer != null) {
                if (playing) {
                    firstPlayer.showPrivacyMode();
                } else {
                    firstPlayer.hidePrivacyMode();
                }
                setReadyFlag(deviceId, true);
            }
        } else if (secondDevice != null && secondDevice.getId() == deviceId) {
            if (secondPlayer != null) {
                if (playing) {
                    secondPlayer.showPrivacyMode();
                } else {
                    secondPlayer.hidePrivacyMode();
                }
                setReadyFlag(deviceId, true);
            }
        } else if (thirdDevice != null && thirdDevice.getId() == deviceId) {
            if (thirdPlayer != null) {
                if (playing) {
                    thirdPlayer.showPrivacyMode();
                } else {
                    thirdPlayer.hidePrivacyMode();
                }
                setReadyFlag(deviceId, true);
            }
        } else if (fourthDevice != null && fourthDevice.getId() == deviceId) {
            if (fourthPlayer != null) {
                if (playing) {
                    fourthPlayer.showPrivacyMode();
                } else {
                    fourthPlayer.hidePrivacyMode();
                }
                setReadyFlag(deviceId, true);
            }
        }
    }

    /**
     * initPlayer reads these fields when initViews runs, so views set later reach the players only
     * on the next initViews.
     */
    public void setMediaViews(MediaView v1, MediaView v2, MediaView v3, MediaView v4) {
        firstView = v1;
        secondView = v2;
        thirdView = v3;
        fourthView = v4;
    }

    /**
     * Null is allowed; every callback use is guarded.
     */
    public void setCallback(MultiviewPagerFragment.MultiviewCallback cb) {
        callback = cb;
    }

    /**
     * Reported by a player. Moves the active mark, and with it the unmuted audio, to that player's
     * device.
     */
    @Override // MydlinkCamPlayer.CameraPlayerListener
    public void onCamActive(MydlinkCamPlayer player, CameraDevice device) {
        setActiveView(device);
    }

    /**
     * Only while not paused: marks the slot ready, reports the flags and forwards the player's
     * ActionType to MessageHandler with the device id. That ActionType decides which error is
     * shown and whether the tunnel is released.
     */
    @Override // MydlinkCamPlayer.CameraPlayerListener
    public void onCamError(MydlinkCamPlayer player, CameraDevice device, ActionType action) {
        AppLog.debug(tag, "onCamError", "id " + device.getId() + ", page " + pageIndex);
        if (!paused) {
            setReadyFlag(device.getId(), true);
            if (callback != null) {
                callback.onConnectionChecked(firstReady, secondReady, thirdReady, fourthReady);
            }
            messageHandler.sendMessage(messageHandler.obtainMessage(device.getId(), action));
        }
    }

    /**
     * Marks the slot not ready, reports the flags and posts DOCONNECT directly, which skips
     * checkConnect's offline test. It runs even while paused, but handleConnectionReady and
     * onEvent still stop at paused.
     */
    @Override // MydlinkCamPlayer.CameraPlayerListener
    public void onCamRetry(MydlinkCamPlayer player, CameraDevice device) {
        setReadyFlag(device.getId(), false);
        if (callback != null) {
            callback.onConnectionChecked(firstReady, secondReady, thirdReady, fourthReady);
        }
        actionHandler.sendMessage(actionHandler.obtainMessage(Action.DOCONNECT.ordinal(), device));
    }

    /**
     * The playing flag is set only when the slot's player exists. The ready flag is set and
     * reported for any device id, and a non-matching id changes nothing.
     */
    @Override // MydlinkCamPlayer.CameraPlayerListener
    public void onCamPlay(MydlinkCamPlayer player, CameraDevice device) {
        if (!paused) {
            AppLog.debug(tag, "onCamPlay", "id " + device.getId());

            if (firstDevice != null && firstDevice.getId() == device.getId()) {
                if (firstPlayer != null) {
                    firstPlaying = true;
                    firstPlayer.showMessage(false, "");
                    firstPlayer.showProgress(false);
                }
            } else if (secondDevice != null && secondDevice.getId() == device.getId()) {
                if (secondPlayer != null) {
                    secondPlaying = true;
                    secondPlayer.showMessage(false, "");
                    secondPlayer.showProgress(false);
                }
            } else if (thirdDevice != null && thirdDevice.getId() == device.getId()) {
                if (thirdPlayer != null) {
                    thirdPlaying = true;
                    thirdPlayer.showMessage(false, "");
                    thirdPlayer.showProgress(false);
                }
            } else if (fourthDevice != null && fourthDevice.getId() == device.getId()) {
                if (fourthPlayer != null) {
                    fourthPlaying = true;
                    fourthPlayer.showMessage(false, "");
                    fourthPlayer.showProgress(false);
                }
            }

            setReadyFlag(device.getId(), true);
            if (callback != null) {
                callback.onConnectionChecked(firstReady, secondReady, thirdReady, fourthReady);
            }
        }
    }

    /**
     * Does nothing while data is missing or the view is locked. Otherwise it needs all four ready
     * flags and an online device. Example: on a page with two devices, slots three and four stay
     * ready from initViews, so the condition holds once both filled slots are ready.
     */
    @Override // MydlinkCamPlayer.CameraPlayerListener
    public void onCamAllReady(MydlinkCamPlayer player, CameraDevice device) {
        if (pageData == null || pageData.isLocked()) return;

        if (firstReady && secondReady && thirdReady && fourthReady && device.isOnline()) {
            setActiveView(device);
            if (callback != null) {
                callback.onLiveViewRequested();
            }
        }
    }

    /**
     * No action on idle.
     */
    @Override // MydlinkCamPlayer.CameraPlayerListener
    public void onCamIdle() {}

    /**
     * Clears the slot's playing flag. When goBack has run and no slot is still playing, it posts
     * READYTODESTROY, which ends the wait that goBack started.
     */
    @Override // MydlinkCamPlayer.CameraPlayerListener
    public void onCamDestroy(MydlinkCamPlayer player, CameraDevice device) {
        AppLog.info(tag, "onCamDestroy", "id " + device.getId() + ", page " + pageIndex);

        if (firstDevice != null && firstDevice.getId() == device.getId()) {
            firstPlaying = false;
        } else if (secondDevice != null && secondDevice.getId() == device.getId()) {
            secondPlaying = false;
        } else if (thirdDevice != null && thirdDevice.getId() == device.getId()) {
            thirdPlaying = false;
        } else if (fourthDevice != null && fourthDevice.getId() == device.getId()) {
            fourthPlaying = false;
        }

        if (!firstPlaying && !secondPlaying && !thirdPlaying && !fourthPlaying && goingBack) {
            actionHandler.sendMessage(actionHandler.obtainMessage(Action.READYTODESTROY.ordinal(), null));
        }
    }

    /**
     * No action on start; playback state is tracked in onCamPlay.
     */
    @Override // MydlinkCamPlayer.CameraPlayerListener
    public void onCamStarted(MydlinkCamPlayer player, CameraDevice device) {}

    /**
     * When nothing is playing, posts READYTODESTROY at once. Otherwise it calls stopAllViews, and
     * the close request then comes from onCamDestroy when the last playing flag clears.
     */
    public void goBack() {
        AppLog.debug(tag, "goBack", "nPage " + pageIndex);
        goingBack = true;

        if (!firstPlaying && !secondPlaying && !thirdPlaying && !fourthPlaying) {
            actionHandler.sendMessage(actionHandler.obtainMessage(Action.READYTODESTROY.ordinal(), null));
        } else {
            stopAllViews();
        }
    }
}
