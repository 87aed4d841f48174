/*
 * Keeps at most one tunnel session per device id and reports its state changes to registered
 * TunnelEventListeners. startTunnelOfType runs on a new thread: it copies the device, starts a
 * TunnelSession with its own TunnelListener, and records the session in tunnelsById. The listener
 * turns each state change into a TunnelRsp. On ready it writes the address and port into the
 * caller's Device and stores a TunnelInfo in tunnelInfoById. On error or closed it drops both map
 * entries. Every state except NOT_READY is then sent to the listeners. closeTunnel detaches the
 * listener, stops the session and clears all three maps for that id.
 */
package com.drarano.framework.protocol.tunnel;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.drarano.mydlink.TunnelSession;
import com.drarano.mydlink.device.Device;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TunnelMgr {

    static boolean debugEnabled = false;
    String tag = "TunnelMgr";

    /**
     * Event object handed to TunnelEventListeners. Only name is written to a Parcel, so state,
     * type, error, device and multi are lost when a TunnelRsp is parcelled and rebuilt.
     */
    public static class TunnelRsp implements Parcelable {

        protected TunnelRsp() {
            name = "";
        }

        protected TunnelRsp(Parcel in) {
            name = "";
            // Reads back the single string that writeToParcel writes; the two must stay in the
            // same order if fields are added.
            name = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public Device getDevice() {
            return device;
        }

        private void setDevice(Device device) {
            this.device = device;
        }

        private void setName(String name) {
            this.name = name;
        }

        public TunnelSession.ErrorCode getError() {
            return error;
        }

        private void setError(TunnelSession.ErrorCode error) {
            this.error = error;
        }

        public TunnelSession.ConnState getState() {
            return state;
        }

        public void setState(TunnelSession.ConnState state) {
            this.state = state;
        }

        public TunnelSession.ConnType getType() {
            return type;
        }

        public void setType(TunnelSession.ConnType type) {
            this.type = type;
        }

        public void setMulti(boolean multi) {
            this.multi = multi;
        }

        /**
         * Android rebuilds parcelled objects through this static field. The raw Creator's methods
         * delegate to the typed helpers below.
         */
        public static final android.os.Parcelable.Creator<TunnelRsp> CREATOR = new android.os.Parcelable.Creator() {

            @Override
            public Object createFromParcel(Parcel source) {
                return createTunnelRsp(source);
            }

            @Override
            public Object[] newArray(int size) {
                return newTunnelRspArray(size);
            }

            public TunnelRsp createTunnelRsp(Parcel source) {
                return new TunnelRsp(source);
            }

            public TunnelRsp[] newTunnelRspArray(int size) {
                return new TunnelRsp[size];
            }

        };
        TunnelSession.ConnState state;
        TunnelSession.ConnType type;
        TunnelSession.ErrorCode error;
        String name;
        Device device;
        boolean multi;
    }

    /**
     * Address record stored per device id once a tunnel is ready: name holds the IP text, port the
     * chosen port, flags the device's available services, and connection the session used for port
     * queries.
     */
    public class TunnelInfo {
        /**
         * For a multi-port session this returns slot 1 for the given service type; otherwise it
         * returns the same single port as getPrimaryPort. It returns 0 when no session is
         * attached.
         */
        public int getSecondaryPort(int bOff) {
            if (connection != null) {
                if (connection.isMultiPort())
                    return connection.getMultiPort(bOff, 1);
                else
                    return connection.getPort(bOff);
            } else {
                return 0;
            }
        }

        /**
         * Same lookup as getSecondaryPort but uses multi-port slot 0.
         */
        public int getPrimaryPort(int bOff) {
            if (connection != null) {
                if (connection.isMultiPort())
                    return connection.getMultiPort(bOff, 0);
                else
                    return connection.getPort(bOff);
            } else {
                return 0;
            }
        }

        /**
         * Reports UNKNOW until setConnection has supplied a session.
         */
        public TunnelSession.LinkMode getConnType() {
            if (connection != null) {
                return connection.getLinkMode();
            } else {
                return TunnelSession.LinkMode.UNKNOW;
            }
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public int getFlags() {
            return flags;
        }

        public void setFlags(int flags) {
            this.flags = flags;
        }

        public int getPort() {
            return port;
        }

        public void setPort(int port) {
            this.port = port;
        }

        public void setConnection(TunnelSession connection) {
            this.connection = connection;
        }

        String name;
        int port;
        int flags;
        private TunnelSession connection;

        public TunnelInfo() {
            port = 0;
            flags = 0;
            name = "";
        }
    }

    // Receives the state changes of one tunnel session and publishes them as TunnelRsp events
    class TunnelListener implements TunnelSession.Listener {

        @Override
        public void onStateChanged(Device dev, TunnelSession.ConnState state, TunnelSession.ConnType type, TunnelSession.ErrorCode error) {
            // A null state produces no event at all.
            if (state != null) {

                // The event's name is the error code's enum name, so the error must be present for
                // any non-null state.
                TunnelRsp rsp = new TunnelRsp();
                rsp.setError(error);
                rsp.setName(error.name());
                rsp.setState(state);
                rsp.setType(type);

                switch (state) {
                    case TUNNEL_CONN_STATE_READY:
                        // If the connection type matches none of the three cases, ip stays empty
                        // and port stays 80, and those values are still recorded in TunnelInfo
                        // below.
                        int port = 80;
                        String ip = "";
                        if (type != null) {
                            switch (type) {
                                case TUNNEL_CONN_TYPE_LOCAL:
                                    ip = dev.getLocalIp();
                                    // serviceType may already have been switched to 1 or 2 by
                                    // onServiceInfo, so the port follows the service chosen for
                                    // the device.
                                    port = tunnel.getPort(serviceType);
                                    if (active)
                                        tunnel.getPort(1);
                                    else
                                        tunnel.getPort(serviceType);
                                    Log.d(tag, "TUNNEL_CONN_TYPE_LOCAL ip=" + ip + "port=" + port);
                                    device.setLocalIp(ip);
                                    device.setLocalPort(port);
                                    break;
                                case TUNNEL_CONN_TYPE_REMOTE:
                                    ip = dev.getRemoteIp();
                                    port = tunnel.getPort(serviceType);
                                    if (active)
                                        tunnel.getPort(1);
                                    else
                                        tunnel.getPort(serviceType);
                                    Log.d(tag, "TUNNEL_CONN_TYPE_REMOTE ip=" + ip + "port=" + port);
                                    device.setRemoteIp(ip);
                                    device.setRemotePort(port);
                                    break;
                                case TUNNEL_CONN_TYPE_RELAY:
                                    // A relayed tunnel is reached through the loopback address, so
                                    // the relay's local port is stored as the device's remote
                                    // address.
                                    ip = "127.0.0.1";
                                    port = tunnel.getPort(serviceType);
                                    if (active)
                                        tunnel.getPort(1);
                                    else
                                        tunnel.getPort(serviceType);
                                    Log.d(tag, "TUNNEL_CONN_TYPE_RELAY ip=127.0.0.1 port=" + port);
                                    device.setRemoteIp(ip);
                                    device.setRemotePort(port);
                                    break;
                            }
                            // The event carries the callback's device. The address setters above
                            // write into the listener's own device, which is the one passed to
                            // startTunnelOfType, not the copy given to the session.
                            rsp.setDevice(dev);
                            device.setServiceFlags(dev.getAvailableServices());
                            // For multi-port sessions both ports are only logged and the multi
                            // flag is set; the stored TunnelInfo still holds the single port.
                            if (tunnel.isMultiPort()) {
                                int port1 = tunnel.getMultiPort(serviceType, 0);
                                int port2 = 0;
                                if (active)
                                    port2 = tunnel.getMultiPort(1, 1);
                                else
                                    port2 = tunnel.getMultiPort(serviceType, 1);
                                Log.d(tag, "TUNNEL_CONN_TYPE_RELAY_MULTI ip=" + ip + " port=" + port1 + ",port2=" + port2);
                                rsp.setMulti(true);
                            } else {
                                rsp.setMulti(false);
                            }
                            // Before recording this tunnel, closes and drops any entry already
                            // stored with the same ip and port, including an earlier entry for
                            // this same device id. This keeps one device id per address and port
                            // pair.
                            closeMatchingTunnels(ip, port);
                            int devId = device.getDeviceId();
                            TunnelInfo info = new TunnelInfo();
                            info.setName(ip);
                            info.setPort(port);
                            info.setConnection(tunnel);
                            info.setFlags(dev.getAvailableServices());
                            // A later ready event for the same id replaces this entry.
                            tunnelInfoById.put(devId, info);
                        }
                        break;
                    case TUNNEL_CONN_STATE_ERROR:
                        Log.e(tag, "TUNNEL_CONN_STATE_ERROR code=" + error.name());
                        Log.e(tag, "Device.name=" + dev.getName() + " model=" + dev.getModel() + " mydlinkid=" + dev.getDeviceId());
                        // Unlike closeTunnel, the error and closed branches only drop map entries:
                        // the session is not stopped, and its entry in listenersByTunnel stays.
                        tunnelsById.remove(device.getDeviceId());
                        tunnelInfoById.remove(device.getDeviceId());
                        break;
                    case TUNNEL_CONN_STATE_CLOSED:
                        Log.d(tag, "TUNNEL_CONN_STATE_CLOSED");
                        tunnelsById.remove(device.getDeviceId());
                        tunnelInfoById.remove(device.getDeviceId());
                        break;
                    case TUNNEL_CONN_STATE_NOT_READY:
                        Log.d(tag, "TUNNEL_CONN_STATE_NOT_READY");
                        break;
                }
                // NOT_READY is only logged. Every other non-null state, including ready with a
                // null type, is dispatched under the callback device's id.
                if (state != TunnelSession.ConnState.TUNNEL_CONN_STATE_NOT_READY) {
                    dispatchEvent(dev.getDeviceId(), rsp);
                }

            }
        }

        // Closes every known tunnel that was reached through the same address and port
        private void closeMatchingTunnels(String ip, int port) {
            try {
                // Matching needs the same IP text and port. An exception during the scan ends it
                // silently, so onStateChanged still stores the new info and dispatches the event.
                if (tunnelInfoById != null) {
                    Set<Map.Entry<Integer, TunnelInfo>> entrySet = tunnelInfoById.entrySet();
                    for (Iterator<Map.Entry<Integer, TunnelInfo>> iterator = entrySet.iterator(); iterator.hasNext(); ) {
                        java.util.Map.Entry<Integer, TunnelInfo> current = iterator.next();
                        TunnelInfo info = current.getValue();
                        if (info.getName().contentEquals(ip) && info.getPort() == port) {
                            Integer id = current.getKey();
                            closeTunnel(id);
                            iterator.remove();
                        }
                    }
                }
            } catch (Exception ex) {
            }

        }

        TunnelSession tunnel;
        Device device;
        /**
         * Starts as the type requested at start and may be rewritten to 1 or 2 by onServiceInfo.
         */
        int serviceType;
        /**
         * True only after onServiceInfo has seen the default service type; the ready branch then
         * uses service 1 for the second port.
         */
        boolean active;
        boolean https;

        public TunnelListener(Device dev, TunnelSession tunnel1, int type) {
            https = false;
            tunnel = tunnel1;
            device = dev;
            serviceType = type;
            active = false;
        }

        /**
         * Example: after startTunnel, serviceType equals defaultId 0. Service flags 3 contain the
         * value 2, so serviceType becomes 2; flags 1 make it 1. Because serviceType no longer
         * equals defaultId afterwards, a second call sets active back to false.
         */
        @Override
        public void onServiceInfo(Device device1) {
            if (defaultId == serviceType) {
                active = true;
                // Bit 2 of the service flags marks HTTPS support
                if ((device1.getAvailableServices() & 2) != 0) {
                    serviceType = 2;
                    https = true;
                    Log.d(tag, "TUNNEL_SERVC_TYPE_HTTPS");
                } else {
                    serviceType = 1;
                    Log.d(tag, "TUNNEL_SERVC_TYPE_HTTP");
                    https = false;
                }
            } else {
                active = false;
            }
        }

    }

    /**
     * defaultId 0 means startTunnel leaves the service type to be picked later from the device's
     * flags.
     */
    public TunnelMgr(Context ctx) {
        enabled = false;
        defaultId = 0;
        tunnelsById = new HashMap();
        tunnelInfoById = new HashMap();
        listenersByTunnel = new HashMap();
        context = ctx;
        listeners = new ArrayList();
    }

    private void dispatchEvent(int id, Object rsp) {
        notifyListeners(id, rsp);
    }

    /**
     * Requests the default type, letting the listener choose HTTP or HTTPS.
     */
    public void startTunnel(final Device device, final boolean active) {
        startTunnelOfType(device, active, defaultId);
    }

    /**
     * Returns at once; all work runs on a new thread. A device whose id already has a session in
     * tunnelsById is skipped, as is a null device.
     */
    public void startTunnelOfType(final Device device, final boolean active, final int serviceType) {

        Thread tunnelThead = new Thread(new Runnable() {

            @Override
            public void run() {
                if (device != null && tunnelsById.get(device.getDeviceId()) == null) {
                    // The session works on a copy, so the service type set below does not touch
                    // the caller's device.
                    Device dev = new Device();
                    if (copyDevice(dev, device)) {
                        TunnelSession tunnel = new TunnelSession();
                        tunnel.setActive(active);
                        tunnel.setContext(context);
                        TunnelMgr.TunnelListener listener = new TunnelListener(device, tunnel, serviceType);
                        listenersByTunnel.put(tunnel, listener);
                        // Only a non-default type is pushed onto the copy; the default case is
                        // resolved in onServiceInfo.
                        if (serviceType != defaultId) {
                            dev.setServiceType(serviceType);
                        }
                        tunnel.setDevice(dev);
                        tunnel.addListener(listener);
                        tunnel.start();
                        // The session is recorded under the id only after start has been called.
                        tunnelsById.put(device.getDeviceId(), tunnel);
                    }
                }
            }
        });
        tunnelThead.start();
    }

    public TunnelSession getTunnel(Integer id) {
        return tunnelsById.get(id);
    }

    public TunnelInfo getTunnelInfo(Integer id) {
        return tunnelInfoById.get(id);
    }

    /**
     * Returns true only when a session was registered for the id. The TunnelInfo entry is removed
     * in either case.
     */
    public boolean closeTunnel(Integer id) {
        boolean ret = false;
        if (tunnelsById != null) {
            TunnelSession tunnel = tunnelsById.remove(id);
            if (tunnel != null) {
                TunnelListener l = listenersByTunnel.get(tunnel);
                if (l != null) {
                    // The listener is detached and its map entry dropped before stop is called.
                    tunnel.removeListener(l);
                    listenersByTunnel.remove(tunnel);
                }
                tunnel.stop();
                ret = true;
            }
        }
        if (tunnelInfoById != null) {
            tunnelInfoById.remove(id);
        }
        return ret;
    }

    /**
     * Copies identity, addresses, local port and service flags, but not the service type. Returns
     * false only when either device is null, and then nothing is copied.
     */
    private boolean copyDevice(Device to, Device from) {
        boolean ret = false;
        if (to != null && from != null) {
            to.setLocalPort(from.getLocalPort());
            to.setDeviceId(from.getDeviceId());

            to.setServiceFlags(from.getServiceFlags());
            to.setDeviceNo(from.getDeviceNo());

            to.setLocalIp(from.getLocalIp());
            to.setRemoteIp(from.getRemoteIp());
            to.setName(from.getName());
            to.setModel(from.getModel());
            ret = true;
        }
        return ret;
    }

    /**
     * A listener already present by equals is not added again, so each one receives each event
     * once.
     */
    public void addListener(TunnelEventListener l) {
        boolean found = false;
        try {
            for (Iterator iterator = listeners.iterator(); iterator.hasNext(); ) {
                TunnelEventListener item = (TunnelEventListener) iterator.next();
                if (item.equals(l))
                    found = true;
            }

            if (!found)
                listeners.add(l);

        } catch (Exception ex) {
        }
    }

    public void removeListener(TunnelEventListener l) {
        try {
            // Removes only the first element equal to l; any exception is ignored.
            int index = listeners.indexOf(l);
            if (index >= 0) {
                listeners.remove(l);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * The loop's update clause calls onTunnelEvent after each next, so listeners are called in the
     * order they were added. They must not add or remove listeners from inside the callback, since
     * the ArrayList iterator would then fail.
     */
    public void notifyListeners(int id, Object obj) {
        TunnelEventListener listener;
        for (Iterator iterator = listeners.iterator(); iterator.hasNext(); listener.onTunnelEvent(id, obj))
            listener = (TunnelEventListener) iterator.next();

    }

    boolean enabled;
    /**
     * Service type value meaning "choose from the device's flags"; compared against in
     * startTunnelOfType and onServiceInfo.
     */
    private int defaultId;
    protected Context context;
    /**
     * One session per device id; its presence blocks a second start for that id.
     */
    HashMap<Integer, TunnelSession> tunnelsById;
    HashMap<Integer, TunnelInfo> tunnelInfoById;
    /**
     * Lets closeTunnel find the listener to detach from a session.
     */
    HashMap<TunnelSession, TunnelListener> listenersByTunnel;
    public List<TunnelEventListener> listeners;
}
