/*
 * Rebuilds a RootTelemetryConfiguration from a safe-parcel stream. Fields 1 to 5 are read by id in
 * any order up to the header's end offset, unknown ids are skipped, and ensureAtEnd verifies that
 * the stream stopped exactly there.
 */
package U1;

import android.os.Parcel;
import android.os.Parcelable;

import V1.SafeParcelReader;

public final class P_2 implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int version = 0;
        boolean firstEnabled = false;
        boolean secondEnabled = false;
        int firstValue = 0;
        // Absent fields keep these defaults: 0 for the ints and false for both flags.
        int secondValue = 0;

        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case 1:
                    version = SafeParcelReader.readInt(parcel, header);
                    break;
                case 2:
                    firstEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 3:
                    secondEnabled = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 4:
                    firstValue = SafeParcelReader.readInt(parcel, header);
                    break;
                case 5:
                    secondValue = SafeParcelReader.readInt(parcel, header);
                    break;
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Constructor arguments follow field-id order, so the two flags come before the two int
        // values.
        return new RootTelemetryConfiguration(version, firstEnabled, secondEnabled, firstValue, secondValue);
    }

    @Override
    public final Object[] newArray(int n) {
        // Typed array, so callers get a RootTelemetryConfiguration[] rather than an Object[].
        return new RootTelemetryConfiguration[n];
    }
}
