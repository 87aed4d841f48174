/*
 * Creator that rebuilds I_2 from a safe-parcel stream. It reads field headers until the end offset
 * reported by validateObjectHeader, dispatches on each field id and skips ids it does not know.
 */
package U1;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import R1.ConnectionResult;
import V1.SafeParcelReader;

public final class J_2 implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validate = SafeParcelReader.validateObjectHeader(parcel);
        ConnectionResult connectionResult = null;
        IBinder binder = null;
        // Missing fields keep these defaults: version 0, no binder, no connection result, and both
        // flags false.
        int version = 0;
        boolean saveDefaultAccount = false;
        boolean fromAccountPicker = false;

        while (parcel.dataPosition() < validate) {
            int mask = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(mask)) {
                default:
                    SafeParcelReader.skipUnknownField(parcel, mask);
                    break;
                case 1:
                    version = SafeParcelReader.readInt(parcel, mask);
                    break;
                case 2:
                    // The binder is kept as a raw IBinder; I_2.b() wraps it as an accessor only
                    // when asked.
                    binder = SafeParcelReader.readIBinder(parcel, mask);
                    break;
                case 3:
                    connectionResult = SafeParcelReader.createParcelable(parcel, mask, ConnectionResult.CREATOR);
                    break;
                case 4:
                    saveDefaultAccount = SafeParcelReader.readBoolean(parcel, mask);
                    break;
                case 5:
                    fromAccountPicker = SafeParcelReader.readBoolean(parcel, mask);
                    break;
            }
        }
        // Throws if the fields did not end exactly at the header's end offset.
        SafeParcelReader.ensureAtEnd(parcel, validate);
        return new I_2(version, binder, connectionResult, saveDefaultAccount, fromAccountPicker);
    }

    @Override
    public final Object[] newArray(int n) {
        return new I_2[n];
    }
}
