/*
 * Parcelable result carrying a version, an optional account-accessor binder, a ConnectionResult
 * and two flags. It is serialized as safe-parcel fields 1 to 5 and rebuilt by J_2. Callers read
 * the connection result through a() and get the binder as an IAccountAccessor through b().
 */
package U1;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import R1.ConnectionResult;
import V1.AbstractSafeParcelable;
import V1.SafeParcelWriter;

public final class I_2 extends AbstractSafeParcelable {

    public static final Parcelable.Creator<I_2> CREATOR;

    static {
        CREATOR = new J_2();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int validate;
        validate = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.d);
        // The binder is written with writeNull false, so a null binder produces no field and the
        // reader leaves it null.
        SafeParcelWriter.writeIBinder(parcel, 2, this.e, false);
        SafeParcelWriter.writeParcelable(parcel, 3, this.f, flags, false);
        SafeParcelWriter.writeBoolean(parcel, 4, this.g);
        SafeParcelWriter.writeBoolean(parcel, 5, this.h);
        SafeParcelWriter.finishObjectHeader(parcel, validate);
    }

    I_2(int version, IBinder accountToken, ConnectionResult connectionResult, boolean saveDefaultAccount, boolean fromAccountPicker) {
        this.d = version;
        this.e = accountToken;
        this.f = connectionResult;
        this.g = saveDefaultAccount;
        this.h = fromAccountPicker;
    }

    public final ConnectionResult a() {
        return this.f;
    }

    public final IAccountAccessor b() {
        if (this.e == null) {
            return null;
        }
        return IAccountAccessor.Stub.asInterface(this.e);
    }

    final int d;
    final IBinder e;
    private final ConnectionResult f;
    private final boolean g;
    private final boolean h;

    @Override
    public final boolean equals(Object object) {
        if (object == null) {
            return false;
        }
        if (this == object) {
            return true;
        }
        if (!(object instanceof I_2)) {
            return false;
        }
        I_2 other = (I_2) object;
        // Equality uses only the connection result and the wrapped accessor, and ignores the
        // version and both flags. A null connection result on this side throws
        // NullPointerException.
        return this.f.equals(other.f) && Objects.equal(this.b(), other.b());
    }
}
