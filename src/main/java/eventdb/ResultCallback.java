package eventdb;

/**
 * Receives the outcome flag together with a DragDropListener.Callback value.
 */
public interface ResultCallback {
    void onResult(boolean success, DragDropListener.Callback remoteException);
}
