/*
 * Rebuilds a MethodInvocation from a safe-parcel stream. Fields are read by id, in whatever order
 * they appear, until the end offset returned by the header check. Unknown ids are skipped, and
 * ensureAtEnd confirms that reading stopped exactly at that end.
 */
package U1;

import V1.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

public final class F_2 implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int validate = SafeParcelReader.validateObjectHeader(parcel);
        int id = 0;
        long version = 0;
        long port = 0;
        String host = null;
        String playlistId = null;
        int top = 0;
        int left = 0;
        int count = 0;
        // Field 9 defaults to -1 when absent; every other field defaults to 0 or null.
        int adjacency = -1;

        while (parcel.dataPosition() < validate) {
            int mask = SafeParcelReader.readHeader(parcel);
            // The id in each header picks the reader; if an id appears twice, the last value wins.
            switch (SafeParcelReader.getFieldId(mask)) {
                case 1:
                    id = SafeParcelReader.readInt(parcel, mask);
                    break;
                case 2:
                    top = SafeParcelReader.readInt(parcel, mask);
                    break;
                case 3:
                    left = SafeParcelReader.readInt(parcel, mask);
                    break;
                case 4:
                    version = SafeParcelReader.readLong(parcel, mask);
                    break;
                case 5:
                    port = SafeParcelReader.readLong(parcel, mask);
                    break;
                case 6:
                    host = SafeParcelReader.createString(parcel, mask);
                    break;
                case 7:
                    playlistId = SafeParcelReader.createString(parcel, mask);
                    break;
                case 8:
                    count = SafeParcelReader.readInt(parcel, mask);
                    break;
                case 9:
                    adjacency = SafeParcelReader.readInt(parcel, mask);
                    break;
                default:
                    // Skipping by the header's length keeps the stream aligned when a writer
                    // includes fields this reader does not decode.
                    SafeParcelReader.skipUnknownField(parcel, mask);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, validate);

        return new MethodInvocation(id, top, left, version, port, host,
                playlistId, count, adjacency);
    }

    @Override
    public final Object[] newArray(int n) {
        // Typed array for Parcelable array support; its entries start as null.
        return new MethodInvocation[n];
    }
}
