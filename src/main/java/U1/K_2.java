/*
 * Callback proxy that turns a status code and an optional bundle from the service into either
 * success or a ConnectionResult failure for the client. Subclasses decide in g() whether a zero
 * status really succeeded, and they receive failures in f().
 */
package U1;

import android.app.PendingIntent;
import android.os.Bundle;

import R1.ConnectionResult;

abstract class K_2 extends S_2 {
    final BaseGmsClient f;

    public final int d;
    public final Bundle e;

    protected K_2(BaseGmsClient client, int status, Bundle data) {

        // The payload is non-null, so S_2.c() invokes a() unless d() cleared it first.
        super(client, true);
        this.f = client;
        this.d = status;
        this.e = data;
    }

    @Override
    protected final void a(Object payload) {

        if (this.d == 0) {
            if (!g()) {
                BaseGmsClient.Z(f, 1, null);
                this.f(new ConnectionResult(8, null));
            }
        } else {
            BaseGmsClient.Z(f, 1, null);
            PendingIntent pendingIntent;
            Bundle bundle = this.e;
            if (bundle != null) {
                pendingIntent = bundle.getParcelable("pendingIntent");
            } else {
                pendingIntent = null;
            }
            this.f(new ConnectionResult(this.d, pendingIntent));
        }
    }

    @Override
    protected final void b() {

    }

    protected abstract boolean g();

    protected abstract void f(ConnectionResult connectionResult);
}
