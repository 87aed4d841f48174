package app.nvr;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.device.DeviceInfo;
import app.rentefen.EventListener2;
import app.tunnel.TunnelListener;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

/**
 * The opened NVR and its tunnel, made through the app's TunnelManager. Listeners hear 1000 when the
 * tunnel is ready (getConnInfo then gives the NVR's address and ports) and 1001 when it fails or
 * closes.
 */
public class DeviceManager implements TunnelListener {
    private static DeviceManager instance;
    private TunnelManager tunnelManager;
    private DeviceInfo currentDevice;
    private final List<EventListener2> listeners = new CopyOnWriteArrayList<>();

    public static synchronized DeviceManager getInstance() {
        if (instance == null) instance = new DeviceManager();
        return instance;
    }

    /** The NVR's mydlink number arrives as its channel id; the tunnel is keyed by it. */
    public void init(TunnelManager tunnel, DeviceInfo device) {
        tunnelManager = tunnel;
        currentDevice = device;
        device.setDeviceId(device.getChannelId());
        tunnel.addListener(this);
    }

    public TunnelManager getTunnelManager() { return tunnelManager; }

    public DeviceInfo getCurrentDevice() { return currentDevice; }

    public TunnelManager.ConnInfo getConnInfo() {
        if (tunnelManager == null || currentDevice == null) return null;
        return tunnelManager.getConnInfo(currentDevice.getDeviceId());
    }

    public void setEventListener(EventListener2 listener) {
        listeners.clear();
        listeners.add(listener);
    }

    public void addEventListener(EventListener2 listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /** Opens the tunnel; one that is already open is reported ready at once. */
    public void connect(EventListener2 listener) {
        addEventListener(listener);
        if (getConnInfo() != null) notifyListeners(1000);
        else tunnelManager.connect(currentDevice, false);
    }

    public void disconnect() {
        if (tunnelManager != null && currentDevice != null) tunnelManager.closeTunnel(currentDevice.getDeviceId());
    }

    /** Forgets the listeners; the NVR stays, so start() can open its tunnel again. */
    public void reset() {
        listeners.clear();
    }

    public void start(EventListener2 listener) {
        connect(listener);
    }

    /** Drops the listeners of the screen that goes away; the tunnel stays for the next screen. */
    public void release() {
        listeners.clear();
    }

    @Override
    public void onEvent(int evtCode, Object evtInfo) {
        if (currentDevice == null || evtCode != currentDevice.getDeviceId()) return;
        TunnelWorker.TunnelConnState state = ((TunnelManager.TunnelResult) evtInfo).getState();
        if (state == TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_READY) notifyListeners(1000);
        else if (state == TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_ERROR
                || state == TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_CLOSED) notifyListeners(1001);
    }

    private void notifyListeners(int event) {
        for (EventListener2 l : listeners) l.onEvent(event, null);
    }
}
