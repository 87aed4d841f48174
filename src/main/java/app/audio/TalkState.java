/*
 * Talk session states delivered through TalkListener.onStateChanged.
 */
package app.audio;

public enum TalkState {
    P2T_IDLE,
    P2T_CONNECTING,
    P2T_RUNNING,
    P2T_TALKING,
    P2T_STOP,
}
