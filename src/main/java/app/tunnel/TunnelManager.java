/*
 * Keeps one TunnelWorker per device id and turns its reports into listener events. connectAsync
 * starts a worker on a new thread and records it in tunnelsById, and records it with its
 * ConnectionCallback in callbacks. That callback then records a ConnInfo on a READY report, drops
 * the device's entries on ERROR or CLOSED, and passes a TunnelResult to notifyListeners for every
 * non-null state except NOT_READY. closeTunnel undoes connectAsync by detaching the callback,
 * stopping the worker and dropping the device's entries.
 */
package app.tunnel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import app.device.DeviceInfo;
import app.tunnel2.TunnelWorker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TunnelManager {
    String tag = "TunnelMgr";
    boolean started = false;
    /**
     * Default service type, 0 and never reassigned here; connect uses it, and onTunnelStart treats
     * a request for any other type as unmatched.
     */
    private int serviceType = 0;
    /**
     * Keyed by device id. While an entry exists, connectAsync for that id does nothing, until
     * closeTunnel or an ERROR or CLOSED report removes it.
     */
    HashMap<Integer, TunnelWorker> tunnelsById = new HashMap<>();
    /**
     * Keyed by device id; entries are added only by a READY report with a non-null connection
     * type.
     */
    HashMap<Integer, ConnInfo> connInfos = new HashMap<>();
    /**
     * Lets closeTunnel find the callback it must detach from a worker before stopping it.
     */
    HashMap<TunnelWorker, ConnectionCallback> callbacks = new HashMap<>();
    protected Context context = null;
    public List<TunnelListener> listeners = null;

    /**
     * Snapshot of one state report handed to listeners. Only name is parceled, so after a round
     * trip errorCode, state, connType and device are null and multiPort is false.
     */
    public static class TunnelResult implements Parcelable {
        public static final Parcelable.Creator<TunnelResult> CREATOR = new Parcelable.Creator<TunnelResult>() {
            @Override
            public TunnelResult createFromParcel(Parcel source) {
                return new TunnelResult(source);
            }

            @Override
            public TunnelResult[] newArray(int size) {
                return new TunnelResult[size];
            }
        };
        TunnelWorker.TunnelErrorCode errorCode;
        TunnelWorker.TunnelConnState state;
        TunnelWorker.TunnelConnType connType;
        DeviceInfo device;
        boolean multiPort;
        /**
         * onTunnelState sets this from errorCode.name() for every result, so it names the error
         * code rather than the device.
         */
        String name = "";

        @Override
        public int describeContents() {
            return 0;
        }

        private void setDevice(DeviceInfo device) {
            this.device = device;
        }

        private void setErrorCode(TunnelWorker.TunnelErrorCode errorCode) {
            this.errorCode = errorCode;
        }

        private void setName(String name) {
            this.name = name;
        }

        public DeviceInfo getDevice() {
            return this.device;
        }

        public TunnelWorker.TunnelErrorCode getErrorCode() {
            return this.errorCode;
        }

        public TunnelWorker.TunnelConnState getState() {
            return this.state;
        }

        public TunnelWorker.TunnelConnType getConnType() {
            return this.connType;
        }

        public void setMultiPort(boolean value) {
            this.multiPort = value;
        }

        public void setState(TunnelWorker.TunnelConnState value) {
            this.state = value;
        }

        public void setConnType(TunnelWorker.TunnelConnType value) {
            this.connType = value;
        }

        // Only the name is written to the parcel.
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.name);
        }

        protected TunnelResult(Parcel in) {
            this.name = in.readString();
        }

        protected TunnelResult() {
        }
    }

    /**
     * Where one device's tunnel can be reached. ip and port are fixed when the READY report is
     * handled, while the service-type port getters ask the live worker each time and return 0 when
     * no worker is set.
     */
    public class ConnInfo {
        String ip = "";
        int port = 0;
        int sessionId = 0;
        private TunnelWorker tunnel;

        public ConnInfo() {
        }

        public int getSessionId() {
            return this.sessionId;
        }

        public TunnelWorker.TunnelMode getState() {
            TunnelWorker tunnelWorker = this.tunnel;
            return tunnelWorker != null ? tunnelWorker.getMode() : TunnelWorker.TunnelMode.UNKNOW;
        }

        /**
         * A multi-port worker is asked for index 0 of the service type, a single-port one for its
         * only port; e.g. getLocalPort(2) is getMultiPort(2, 0) or getPort(2).
         */
        public int getLocalPort(int serviceType) {
            TunnelWorker tunnelWorker = this.tunnel;
            if (tunnelWorker != null) {
                if (tunnelWorker.isMultiPort()) {
                    return this.tunnel.getMultiPort(serviceType, 0);
                }
                return this.tunnel.getPort(serviceType);
            }
            return 0;
        }

        public int getPort() {
            return this.port;
        }

        public String getIp() {
            return this.ip;
        }

        /**
         * Index 1 of the multi-port pair; for a single-port worker this equals getLocalPort, since
         * both return getPort(serviceType).
         */
        public int getRemotePort(int serviceType) {
            TunnelWorker tunnelWorker = this.tunnel;
            if (tunnelWorker != null) {
                if (tunnelWorker.isMultiPort()) {
                    return this.tunnel.getMultiPort(serviceType, 1);
                }
                return this.tunnel.getPort(serviceType);
            }
            return 0;
        }

        public void setSessionId(int session) {
            this.sessionId = session;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public void setTunnel(TunnelWorker tunnel) {
            this.tunnel = tunnel;
        }

        // The names the multiview page uses for the same values.
        public String getAddress() {
            return getIp();
        }

        public int getPort(int serviceType) {
            return getLocalPort(serviceType);
        }

        public TunnelWorker.TunnelMode getMode() {
            return getState();
        }

        /**
         * Returns the session id, which onTunnelState fills with the device's service flags.
         */
        public int getCapabilities() {
            return getSessionId();
        }

        // The names live view uses.
        public String getHost() { return getIp(); }
        public int getTcpPort(int serviceType) { return getLocalPort(serviceType); }
        public int getUdpPort(int serviceType) { return getRemotePort(serviceType); }
        public int getKey() { return getSessionId(); }
    }

    public TunnelManager(Context context) {
        this.context = context;
        this.listeners = new ArrayList();
        // The tunnel service host is a setting ("TunnelServer" in the TunnelWorker preferences).
        if (context != null) {
            // With a context, a stored host replaces the static TunnelApi.serverHost for every
            // later user, and the current value is kept when nothing is stored; without a context,
            // nothing is read.
            app.connection.TunnelApi.serverHost = context.getSharedPreferences("TunnelWorker", Context.MODE_PRIVATE)
                    .getString("TunnelServer", app.connection.TunnelApi.serverHost);
        }
    }

    private void dispatchEvent(int event, Object info) {
        notifyListeners(event, info);
    }

    /**
     * Copies access, identity, address, name and model fields only; service type, flags and ports
     * are not copied. Returns false and copies nothing when either side is null.
     */
    private boolean copyFields(DeviceInfo dest, DeviceInfo src) {
        if (dest == null || src == null) {
            return false;
        }
        dest.setAccessId(src.getAccessId());
        dest.setDeviceId(src.getDeviceId());
        dest.setAccessKey(src.getAccessKey());
        dest.setAccessToken(src.getAccessToken());
        dest.setLocalIp(src.getLocalIp());
        dest.setRemoteIp(src.getRemoteIp());
        dest.setName(src.getName());
        dest.setModel(src.getModel());
        return true;
    }

    /**
     * Starts a tunnel for the default service type, 0.
     */
    public void connect(final DeviceInfo device, final boolean openMultiPort) {
        connectAsync(device, openMultiPort, this.serviceType);
    }

    /**
     * Returns at once and gives no result; a null device, or one whose id is already in
     * tunnelsById, is skipped silently. The worker gets a copy of the device while the callback
     * keeps the caller's object, so READY reports write ports and addresses back into the caller's
     * DeviceInfo.
     */
    public void connectAsync(final DeviceInfo device, final boolean openMultiPort, final int serviceType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                DeviceInfo deviceInfo = device;
                if (deviceInfo != null && TunnelManager.this.tunnelsById.get(Integer.valueOf(deviceInfo.getDeviceId())) == null) {
                    DeviceInfo deviceInfo2 = new DeviceInfo();
                    if (TunnelManager.this.copyFields(deviceInfo2, device)) {
                        TunnelWorker tunnel = new TunnelWorker();
                        tunnel.setMultiPort(openMultiPort);
                        tunnel.setContext(TunnelManager.this.context);
                        ConnectionCallback callback = new ConnectionCallback(device, tunnel, serviceType);
                        TunnelManager.this.callbacks.put(tunnel, callback);
                        // Only a non-default type is written to the copy; otherwise the copy keeps
                        // the type a new DeviceInfo starts with.
                        if (serviceType != TunnelManager.this.serviceType) {
                            deviceInfo2.setServiceType(serviceType);
                        }
                        tunnel.setDevice(deviceInfo2);
                        // The callback is attached before start(), so it is in place before the
                        // worker runs.
                        tunnel.addListener(callback);
                        tunnel.start();
                        // Keyed by the caller's device id, the same key the callback later uses
                        // for connInfos and removals.
                        TunnelManager.this.tunnelsById.put(Integer.valueOf(device.getDeviceId()), tunnel);
                    }
                }
            }
        }).start();
    }

    public ConnInfo getConnInfo(Integer id) {
        return this.connInfos.get(id);
    }

    public TunnelWorker getTunnel(Integer id) {
        return this.tunnelsById.get(id);
    }

    /**
     * Skips a listener equal to one already present, and the scan does not stop at a match. Any
     * exception is swallowed, so a failing equals leaves the listener unadded without notice.
     */
    public void addListener(TunnelListener listener) {
        try {
            boolean existed = false;
            for (TunnelListener e : this.listeners) {
                if (e.equals(listener)) {
                    existed = true;
                }
            }
            if (!existed) {
                this.listeners.add(listener);
            }
        } catch (Exception e2) {
        }
    }

    public void removeListener(TunnelListener listener) {
        try {
            if (this.listeners.indexOf(listener) >= 0) {
                this.listeners.remove(listener);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Detaches the manager's callback before stop(), so the callback is no longer attached while
     * the worker stops. Returns true only if a worker was recorded under id. The ConnInfo for id
     * is removed either way, and an unknown id just returns false.
     */
    public boolean closeTunnel(Integer id) {
        HashMap<Integer, TunnelWorker> hashMap = this.tunnelsById;
        TunnelWorker Item;
        boolean closed;
        if (hashMap != null && (Item = hashMap.remove(id)) != null) {
            ConnectionCallback callback = this.callbacks.get(Item);
            if (callback != null) {
                Item.removeListener(callback);
                this.callbacks.remove(Item);
            }
            Item.stop();
            closed = true;
        } else {
            closed = false;
        }
        HashMap<Integer, ConnInfo> hashMap2 = this.connInfos;
        if (hashMap2 != null) {
            hashMap2.remove(id);
        }
        return closed;
    }

    /**
     * One per started worker. It keeps the caller's DeviceInfo and the requested service type;
     * onTunnelStart may rewrite that type to 1 or 2 before READY uses it to ask the worker for
     * ports.
     */
    class ConnectionCallback implements TunnelWorker.TunnelListener {
        boolean https;
        /**
         * True only when the requested type equals the manager's default; it then makes the second
         * port lookups use type 1.
         */
        boolean matched;
        DeviceInfo device;
        int serviceType;
        TunnelWorker tunnel;

        public ConnectionCallback(DeviceInfo dev, TunnelWorker tnnl, int svcType) {
            this.tunnel = tnnl;
            this.device = dev;
            this.serviceType = svcType;
            this.matched = false;
        }

        @Override
        public void onTunnelStart(DeviceInfo device) {
            if (TunnelManager.this.serviceType != this.serviceType) {
                this.matched = false;
                return;
            }
            this.matched = true;
            if ((device.getServiceFlags() & 2) != 0) {
                Log.d(TunnelManager.this.tag, "TUNNEL_SERVC_TYPE_HTTPS");
                this.https = true;
                this.serviceType = 2;
            } else {
                Log.d(TunnelManager.this.tag, "TUNNEL_SERVC_TYPE_HTTP");
                this.serviceType = 1;
                this.https = false;
            }
        }

        @Override
        public void onTunnelState(DeviceInfo device, TunnelWorker.TunnelConnState connState, TunnelWorker.TunnelConnType connType, TunnelWorker.TunnelErrorCode errorCode) {
            if (connState == null) {
                return;
            }
            TunnelResult tunnelResult = new TunnelResult();
            tunnelResult.setErrorCode(errorCode);
            tunnelResult.setName(errorCode.name());
            tunnelResult.setState(connState);
            tunnelResult.setConnType(connType);
            switch (connState) {
                case TUNNEL_CONN_STATE_NOT_READY:
                    Log.d(TunnelManager.this.tag, "TUNNEL_CONN_STATE_NOT_READY");
                    break;
                case TUNNEL_CONN_STATE_READY:
                    // With a null connection type, READY stores nothing, and the dispatched result
                    // has no device.
                    if (connType != null) {
                        String ip2;
                        int serverPort;
                        // The second port lookup in each branch is made for its effect only; its value is not used.
                        switch (connType) {
                            // LOCAL and REMOTE take the address from the reported device's local
                            // or remote IP, and RELAY uses loopback. Each takes the worker's port
                            // for the current serviceType and writes both values into the caller's
                            // DeviceInfo.
                            case TUNNEL_CONN_TYPE_LOCAL:
                                ip2 = device.getLocalIp();
                                serverPort = this.tunnel.getPort(this.serviceType);
                                if (this.matched) {
                                    this.tunnel.getPort(1);
                                } else {
                                    this.tunnel.getPort(this.serviceType);
                                }
                                Log.d(TunnelManager.this.tag, "TUNNEL_CONN_TYPE_LOCAL ip=" + ip2 + "port=" + serverPort);
                                this.device.setLocalIp(ip2);
                                this.device.setLocalPort(serverPort);
                                break;
                            case TUNNEL_CONN_TYPE_REMOTE:
                                ip2 = device.getRemoteIp();
                                serverPort = this.tunnel.getPort(this.serviceType);
                                if (this.matched) {
                                    this.tunnel.getPort(1);
                                } else {
                                    this.tunnel.getPort(this.serviceType);
                                }
                                Log.d(TunnelManager.this.tag, "TUNNEL_CONN_TYPE_REMOTE ip=" + ip2 + "port=" + serverPort);
                                this.device.setRemoteIp(ip2);
                                this.device.setRemotePort(serverPort);
                                break;
                            case TUNNEL_CONN_TYPE_RELAY:
                                serverPort = this.tunnel.getPort(this.serviceType);
                                if (this.matched) {
                                    this.tunnel.getPort(1);
                                } else {
                                    this.tunnel.getPort(this.serviceType);
                                }
                                Log.d(TunnelManager.this.tag, "TUNNEL_CONN_TYPE_RELAY ip=127.0.0.1 port=" + serverPort);
                                this.device.setRemoteIp("127.0.0.1");
                                this.device.setRemotePort(serverPort);
                                ip2 = "127.0.0.1";
                                break;
                            // Unknown types write nothing back to the device but still store a
                            // ConnInfo with an empty ip and port 80.
                            default:
                                ip2 = "";
                                serverPort = 80;
                                break;
                        }
                        // The result carries the reported device, while only its service flags are
                        // copied into the caller's object.
                        tunnelResult.setDevice(device);
                        this.device.setServiceFlags(device.getServiceFlags());
                        // Multi-port values are only logged; ConnInfo asks the worker for them
                        // again when read.
                        if (this.tunnel.isMultiPort()) {
                            int localPort = this.tunnel.getMultiPort(this.serviceType, 0);
                            int remotePort = this.matched ? this.tunnel.getMultiPort(1, 1) : this.tunnel.getMultiPort(this.serviceType, 1);
                            Log.d(TunnelManager.this.tag, "TUNNEL_CONN_TYPE_RELAY_MULTI ip=" + ip2 + " port=" + localPort + ",port2=" + remotePort);
                            tunnelResult.setMultiPort(true);
                        } else {
                            tunnelResult.setMultiPort(false);
                        }
                        closeConnsTo(ip2, serverPort);
                        // Keyed by the caller's device id and replaces any earlier entry; the
                        // session id holds the reported service flags.
                        Integer key = Integer.valueOf(this.device.getDeviceId());
                        ConnInfo connInfo = new ConnInfo();
                        connInfo.setIp(ip2);
                        connInfo.setPort(serverPort);
                        connInfo.setTunnel(this.tunnel);
                        connInfo.setSessionId(device.getServiceFlags());
                        TunnelManager.this.connInfos.put(key, connInfo);
                    }
                    break;
                // ERROR and CLOSED drop the device from tunnelsById and connInfos, so connectAsync
                // accepts it again; the worker is not stopped here and its callbacks entry stays.
                case TUNNEL_CONN_STATE_ERROR:
                    Log.e(TunnelManager.this.tag, "TUNNEL_CONN_STATE_ERROR code=" + errorCode.name());
                    Log.e(TunnelManager.this.tag, "Device.name=" + device.getName() + " model=" + device.getModel() + " mydlinkid=" + device.getDeviceId());
                    TunnelManager.this.tunnelsById.remove(Integer.valueOf(this.device.getDeviceId()));
                    TunnelManager.this.connInfos.remove(Integer.valueOf(this.device.getDeviceId()));
                    break;
                case TUNNEL_CONN_STATE_CLOSED:
                    Log.d(TunnelManager.this.tag, "TUNNEL_CONN_STATE_CLOSED");
                    TunnelManager.this.tunnelsById.remove(Integer.valueOf(this.device.getDeviceId()));
                    TunnelManager.this.connInfos.remove(Integer.valueOf(this.device.getDeviceId()));
                    break;
                default:
                    break;
            }
            // NOT_READY is only logged. Every other non-null state reaches the listeners, with the
            // reported device's id as event code.
            if (connState != TunnelWorker.TunnelConnState.TUNNEL_CONN_STATE_NOT_READY) {
                dispatchEvent(device.getDeviceId(), tunnelResult);
            }
        }

        /**
         * Any exception ends the scan silently, leaving later entries unchecked.
         */
        private void closeConnsTo(String ip, int port) {
            try {
                HashMap<Integer, ConnInfo> hashMap = TunnelManager.this.connInfos;
                if (hashMap != null) {
                    Iterator<Map.Entry<Integer, ConnInfo>> it = hashMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<Integer, ConnInfo> entry = it.next();
                        ConnInfo connInfo = entry.getValue();
                        if (connInfo.getIp().contentEquals(ip) && connInfo.getPort() == port) {
                            Integer key = entry.getKey();
                            // closeTunnel also detaches and stops that worker and removes the key
                            // from connInfos.
                            TunnelManager.this.closeTunnel(key);
                            it.remove();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Runs by index from the newest listener back to the oldest, so a listener that removes itself
     * during onEvent does not cause the next one to be skipped. An exception from onEvent stops
     * the loop and reaches the caller.
     */
    public void notifyListeners(int evtCode, Object evtData) {
        for (int i = this.listeners.size() - 1; i >= 0; i--) {
            this.listeners.get(i).onEvent(evtCode, evtData);
        }
    }
}
