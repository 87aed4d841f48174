/*
 * Callbacks handed to the service for one connection request. Each post-init result that arrives
 * is forwarded to the client with the stored session value. The client reference is then cleared,
 * so any later callback fails its null check.
 */
package U1;

import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public final class T_2 extends L_2 {
     
     public T_2(BaseGmsClient client, int session) {
         this.a = client;
         this.b = session;
     }
    
    private BaseGmsClient a;
    private final int b;

    @Override
    public final void g(int id, IBinder binder, X_2 info) {
        BaseGmsClient client = this.a;
        Preconditions.checkNotNull(client, "onPostInitCompleteWithConnectionInfo can be called only once per call togetRemoteService");
        Preconditions.checkNotNull(info);
        // Connection info is stored on the client before its bundle is forwarded through the
        // single-use path.
        BaseGmsClient.a0(client, info);
        this.onPostInitComplete(id, binder, info.d);
    }
    
    @Override
    public final void j(int id, Bundle bundle) {
        Log.wtf("GmsClient", "received deprecated onAccountValidationComplete callback, ignoring", new Exception());
    }
    
    @Override
    public final void onPostInitComplete(int id, IBinder binder, Bundle data) {
        Preconditions.checkNotNull(this.a, "onPostInitComplete can be called only once per call to getRemoteService");
        this.a.onPostInitHandler(id, binder, data, this.b);
        this.a = null;
    }
}
