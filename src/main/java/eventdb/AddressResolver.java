package eventdb;

import app.device.DeviceInfo;
import app.tunnel.TunnelListener;
import app.tunnel.TunnelManager;
import app.tunnel2.TunnelWorker;

/**
 * Finds the address at which a device answers, through the relay manager: an open tunnel's address
 * at once, else after the tunnel the request opens becomes ready. The callback gets the result.
 */
public class AddressResolver implements TunnelListener {
    /** Where the device answers: host, HTTP and HTTPS ports, tunnel mode and service flags. */
    public static class ResolvedAddress {
        public String host;
        public int port;
        public int httpsPort;
        public TunnelWorker.TunnelMode mode;
        public int flags;
    }

    private TunnelManager manager;
    private ResultCallback callback;
    private int pendingId = -1;

    public void resolve(TunnelManager manager, ResultCallback callback) {
        this.manager = manager;
        this.callback = callback;
        manager.addListener(this);
    }

    public void requestAddress(DeviceInfo device) {
        pendingId = device.getDeviceId();
        TunnelManager.ConnInfo conn = manager.getConnInfo(pendingId);
        if (conn != null) {
            deliver(conn);
        } else {
            manager.connect(device, false);
        }
    }

    @Override
    public void onEvent(int evtCode, Object evtInfo) {
        if (evtCode != pendingId || callback == null) {
            return;
        }
        TunnelManager.ConnInfo conn = manager.getConnInfo(evtCode);
        TunnelManager.TunnelResult result = (TunnelManager.TunnelResult) evtInfo;
        if (conn != null && result.getState() == TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_READY) {
            deliver(conn);
        } else {
            pendingId = -1;
            callback.onResult(false, null);
        }
    }

    private void deliver(TunnelManager.ConnInfo conn) {
        ResolvedAddress address = new ResolvedAddress();
        address.host = conn.getIp();
        address.port = conn.getPort();
        address.httpsPort = conn.getPort();
        address.mode = conn.getState();
        address.flags = conn.getSessionId();
        pendingId = -1;
        callback.onResult(true, address);
    }

    public void cancel() {
        pendingId = -1;
        if (manager != null) {
            manager.removeListener(this);
        }
    }
}
