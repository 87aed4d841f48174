/*
 * Error kinds delivered to TalkListener.onError, including NO_ERROR.
 */
package app.audio;

public enum TalkError {
    NO_ERROR,
    NOTSUPPORT,
    SPEAKER_OFF,
    BADRECORDER,
    BADSERVER,
    SERVICEBUSY,
    UNKNOWN
}
