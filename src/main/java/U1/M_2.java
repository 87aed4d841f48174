/*
 * Client-side proxy for the service broker binder. getService marshals the callbacks binder and
 * the request into a parcel and sends it as a synchronous transaction, passing any remote failure
 * on to the caller.
 */
package U1;

import android.os.IBinder;
import android.os.Parcel;

final class M_2 implements IGmsServiceBroker {

    private final IBinder a;

    M_2(IBinder binder) {
        this.a = binder;
    }

    @Override
    public final IBinder asBinder() {
        return this.a;
    }

    @Override
    public final void getService(IGmsCallbacks callbacks, GetServiceRequest request) {
        try {
            Parcel obtain;
            obtain = Parcel.obtain();
            Parcel obtain2 = Parcel.obtain();
            try {
                obtain.writeInterfaceToken("com.google.android.gms.common.internal.IGmsServiceBroker");
                IBinder asBinder = null;
                if (callbacks != null) {
                    asBinder = callbacks.asBinder();
                }
                obtain.writeStrongBinder(asBinder);
                // A 1 or 0 marker tells the remote side whether a request object follows.
                if (request != null) {
                    obtain.writeInt(1);
                    a0_2.a(request, obtain, 0);
                } else {
                    obtain.writeInt(0);
                }
                // Flags 0 make the call block until the reply arrives, and readException rethrows
                // any exception the service reported.
                this.a.transact(46, obtain, obtain2, 0);
                obtain2.readException();
            } finally {
                // Both parcels go back to the pool on every path.
                obtain2.recycle();
                obtain.recycle();
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows the exception from the transaction unchanged, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
