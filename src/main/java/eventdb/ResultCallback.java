package eventdb;

/**
 * Receives the outcome flag together with the resolved device address (null on failure).
 */
public interface ResultCallback {
    void onResult(boolean success, AddressResolver.ResolvedAddress address);
}
