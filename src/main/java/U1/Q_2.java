/*
 * Handler that runs the client's connection messages on its looper. Each message carries a value
 * in arg1 that is compared with app.result.C; messages that don't match only release their
 * callback proxies. Matching messages either report failures and suspensions to the client, update
 * its state through BaseGmsClient helpers, or deliver a callback proxy for what values 1, 2 and 7.
 */
package U1;

import android.app.PendingIntent;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import R1.ConnectionResult;

final class Q_2 extends f2.e_2 {

    final BaseGmsClient a;

    public Q_2(BaseGmsClient client, Looper looper) {

        super(looper);
        this.a = client;
    }

    /**
     * Releases a proxy without delivering it: b() lets the proxy react, then e() drops its payload
     * and removes it from the client's list.
     */
    private static final void a(Message message) {
        S_2 proxy = (S_2) message.obj;
        proxy.b();
        proxy.e();
    }

    private static final boolean b(Message message) {
        switch (message.what) {
            case 1:
            case 2:
            case 7:
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void handleMessage(Message message) {
        // A mismatch with the current value marks the message as stale.
        if (app.result.C.get() != message.arg1) {
            if (b(message)) {
                a(message);
            }
            return;
        }
        int what = message.what;
        // These messages are dropped unless the client is connecting.
        if ((what == 1 || what == 7 || (what == 4 && !a.s()) || what == 5) && !a.h()) {
            a(message);
            return;
        }
        switch (message.what) {
            default:
                break;
            case 3: {
                PendingIntent pendingIntent;
                if (message.obj instanceof PendingIntent) {
                    pendingIntent = (PendingIntent) message.obj;
                } else {
                    pendingIntent = null;
                }
                // arg2 carries the status code; the pending intent is kept only when obj holds
                // one.
                ConnectionResult result = new ConnectionResult(message.arg2, pendingIntent);
                a.p.b(result);
                a.onConnectionFailed(result);
                return;
            }
            case 4: {
                BaseGmsClient.X(a, new ConnectionResult(message.arg2));
                // When both checks allow it, the client moves to state 3 and no failure is
                // reported.
                if (BaseGmsClient.f0(a) && !BaseGmsClient.d0(a)) {
                    BaseGmsClient.Z(a, 3, null);
                    return;
                }
                ConnectionResult result = null != BaseGmsClient.R(a) ? BaseGmsClient.R(a) : new ConnectionResult(8);
                a.p.b(result);
                a.onConnectionFailed(result);
                return;
            }
            case 5: {
                ConnectionResult result;
                if (BaseGmsClient.R(a) != null) {
                    result = BaseGmsClient.R(a);
                } else {
                    result = new ConnectionResult(8);
                }
                a.p.b(result);
                a.onConnectionFailed(result);
                return;
            }
            case 6:
                BaseGmsClient.Z(a, 5, null);
                if (BaseGmsClient.S(a) != null) {
                    BaseGmsClient.S(a).onConnectionSuspended(message.arg2);
                }
                a.onConnectionSuspended(message.arg2);
                // Listeners learn of the suspension after the state is set to 5 and before e0 is
                // called with that same state.
                BaseGmsClient.e0(a, 5, 1, null);
                return;
            case 2:
                if (!a.a()) {
                    a(message);
                    return;
                }
                break;
            case 1:
            case 7:
                break;
        }
        if (b(message)) {
            ((S_2) message.obj).c();
            return;
        }
        int n = message.what;
        // Capacity 45 fits the 34-character prefix plus the longest int text, 11 characters, as in
        // -2147483648.
        StringBuilder sb = new StringBuilder(45);
        sb.append("Don't know how to handle message: ");
        sb.append(n);
        Log.wtf("GmsClient", sb.toString(), new Exception());
    }
}
