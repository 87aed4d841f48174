/*
 * Receives talk state changes and errors; onTalkStopped is optional and does nothing by default.
 */
package app.audio;

public interface TalkListener {

    void onStateChanged(TalkState state);

    void onError(TalkError error);

    default void onTalkStopped() {}
}
