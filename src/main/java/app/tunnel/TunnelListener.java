/*
 * Receives TunnelManager events, with a device id as code plus a payload.
 */
package app.tunnel;

public interface TunnelListener {
    void onEvent(int evtCode, Object evtInfo);
}
