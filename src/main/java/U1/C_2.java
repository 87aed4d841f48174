/*
 * Adapts a T1 connection-callbacks object to the client's callback interface by passing connect
 * and suspend events unchanged to the wrapped delegate.
 */
package U1;

import T1.ConnectionCallbacks;

import android.os.Bundle;

final class C_2 implements BaseGmsClient.BaseConnectionCallbacks {

    final ConnectionCallbacks a;

    C_2(ConnectionCallbacks delegate) {
        this.a = delegate;
    }

    @Override
    public final void onConnectionSuspended(int cause) {
        this.a.onConnectionSuspended(cause);
    }

    @Override
    public final void onConnected(Bundle connectionHint) {
        this.a.onConnected(connectionHint);
    }
}
