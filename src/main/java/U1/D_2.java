/*
 * Adapts a T1 failure listener to the client's failure-listener interface, passing each connection
 * result straight to the wrapped delegate.
 */
package U1;

import R1.ConnectionResult;
import T1.OnConnectionFailedListener;

final class D_2 implements BaseGmsClient.BaseOnConnectionFailedListener {

    final OnConnectionFailedListener a;

    D_2(OnConnectionFailedListener delegate) {
        this.a = delegate;
    }

    @Override
    public final void onConnectionFailed(ConnectionResult result) {
        this.a.onConnectionFailed(result);
    }
}
