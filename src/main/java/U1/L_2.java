/*
 * Binder stub for the GMS callbacks interface. It unmarshals incoming transactions 1 to 3 and
 * dispatches them to onPostInitComplete, j and g, which subclasses implement.
 */
package U1;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

public abstract class L_2 extends f2.b_2 implements IGmsCallbacks {

    public L_2() {
        super("com.google.android.gms.common.internal.IGmsCallbacks");
    }

    @Override
    protected final boolean a(int code, Parcel parcel, Parcel reply, int flags) {
        switch (code) {
            default: {
                // Unknown codes return false, so the transaction is reported as unhandled.
                return false;
            }
            case 1: {
                // Arguments are read in the exact order the sender wrote them; reordering these
                // reads would misparse the parcel.
                int id = parcel.readInt();
                IBinder binder = parcel.readStrongBinder();
                Bundle bundle = (Bundle) f2.c_2.a(parcel, Bundle.CREATOR);
                f2.c_2.b(parcel);
                this.onPostInitComplete(id, binder, bundle);
                break;
            }
            case 2: {
                int id = parcel.readInt();
                Bundle bundle = (Bundle) f2.c_2.a(parcel, Bundle.CREATOR);
                f2.c_2.b(parcel);
                this.j(id, bundle);
                break;
            }
            case 3: {
                int id = parcel.readInt();
                IBinder binder = parcel.readStrongBinder();
                X_2 info = (X_2) f2.c_2.a(parcel, X_2.CREATOR);
                f2.c_2.b(parcel);
                this.g(id, binder, info);
            }
        }
        // Writing the no-exception marker lets the caller's readException return normally.
        reply.writeNoException();
        return true;
    }
}
