/*
 * Creator that rebuilds G_2 from a safe-parcel stream. It walks field headers up to the end offset
 * from validateObjectHeader, decodes ids 1 to 4 and skips any other id. It then checks that the
 * stream ended exactly there before constructing the object.
 */
package U1;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import V1.SafeParcelReader;

public final class H_2 implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int sessionType = 0;
        int validate = SafeParcelReader.validateObjectHeader(parcel);
        // Despite its name, this holds field 1, which G_2 receives as its version; it stays 0 if
        // the field is missing.
        int accountType = 0;
        GoogleSignInAccount signInAccount = null;
        Account account = null;
        while (parcel.dataPosition() < validate) {
            int mask = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(mask)) {
                default:
                    SafeParcelReader.skipUnknownField(parcel, mask);
                    break;
                case 1:
                    accountType = SafeParcelReader.readInt(parcel, mask);
                    break;
                case 2:
                    // Nested parcelables are rebuilt with their own CREATOR; absent fields stay
                    // null.
                    account = SafeParcelReader.createParcelable(parcel, mask, Account.CREATOR);
                    break;
                case 3:
                    sessionType = SafeParcelReader.readInt(parcel, mask);
                    break;
                case 4:
                    signInAccount = SafeParcelReader.createParcelable(parcel, mask, GoogleSignInAccount.CREATOR);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, validate);
        return new G_2(accountType, account, sessionType, signInAccount);
    }

    @Override
    public final Object[] newArray(int n) {
        return new G_2[n];
    }
}
