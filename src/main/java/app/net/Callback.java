/*
 * Single-method listener that is handed a Response when a result is ready.
 */
package app.net;

public interface Callback {
    void onResult(Response response);
}
