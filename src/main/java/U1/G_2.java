/*
 * Parcelable value holding a version, an account, a session type and a sign-in account. It is
 * written as safe-parcel fields 1 to 4 and rebuilt by H_2 through CREATOR.
 */
package U1;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import V1.AbstractSafeParcelable;
import V1.SafeParcelWriter;

public final class G_2 extends AbstractSafeParcelable {

    public static final Parcelable.Creator<G_2> CREATOR;

    static {
        CREATOR = new H_2();
    }

    G_2(int version, Account account, int sessionType, GoogleSignInAccount signInAccount) {
        this.d = version;
        this.e = account;
        this.f = sessionType;
        this.g = signInAccount;
    }

    /**
     * Public construction always records version 2; the package-private constructor takes the
     * version as read from a parcel.
     */
    public G_2(Account account, int sessionType, GoogleSignInAccount signInAccount) {

        this(2, account, sessionType, signInAccount);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int validate;
        validate = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeInt(parcel, 1, this.d);
        // With the false flag, a null account is left out instead of being written as a null
        // field, so the reader keeps its default.
        SafeParcelWriter.writeParcelable(parcel, 2, this.e, flags, false);
        SafeParcelWriter.writeInt(parcel, 3, this.f);
        SafeParcelWriter.writeParcelable(parcel, 4, this.g, flags, false);
        SafeParcelWriter.finishObjectHeader(parcel, validate);
    }

    final int d;
    private final Account e;
    private final int f;
    private final GoogleSignInAccount g;
}
