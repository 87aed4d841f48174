/*
 * One-shot callback proxy tied to a client. c() delivers the payload through a() unless d()
 * cleared it, then detaches itself from the client's proxy list via e().
 */
package U1;

import android.util.Log;

public abstract class S_2 {

    public S_2(BaseGmsClient client, Object payload) {
        this.c = client;
        this.a = payload;
        this.b = false;
    }

    public final void c() {
        Object callbackPayload;
        synchronized (this) {
            callbackPayload = this.a;
            if (this.b) {
                Log.w("GmsClient", "Callback proxy " + toString() + " being reused. This is not safe.");
            }
        }
        if (callbackPayload != null) {
            // The subclass callback runs outside the lock.
            a(callbackPayload);
        }
        synchronized (this) {
            this.b = true;
        }
        e();
    }

    protected abstract void a(Object callbackPayload);

    protected abstract void b();

    public final void d() {
        synchronized (this) {
            this.a = null;
        }
    }

    public final void e() {
        d();
        // The client's list is shared, so removal synchronizes on that list.
        synchronized (BaseGmsClient.W(this.c)) {
            BaseGmsClient.W(this.c).remove(this);
        }
    }

    final BaseGmsClient c;
    private Object a;
    private boolean b;

}
