/*
 * Callback for an integer event type with an untyped payload.
 */
package app.ble;

public interface EventListener2 {
    void onEvent(int type, Object data);
}
