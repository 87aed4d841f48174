package app.camera.ui;

/**
 * Enum for handling messages related to liveview.
 */
public enum LiveviewMessage {
    /**
     * Message kinds for liveview connection and playback state.
     */
    MSG_OFFLINE_ON, MSG_OFFLINE_OFF, MSG_CONNECT_FAIL, MSG_CONNECTING, MSG_CLOSEDLG, MSG_READY_PLAY
}
