/*
 * Reads a ParcelableCode from a parcel: the header gives the end position, field 1 supplies the
 * int code, field 2 the string value, and other fields are skipped. A missing field 1 leaves the
 * code at 0 and a missing field 2 leaves the value null.
 */
package app.wire;

import android.os.Parcel;
import android.os.Parcelable;
import safeparcel.ParcelReader;

public final class ParcelableCodeCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        int code = 0;
        String value = null;
        while (parcel.dataPosition() < end) {
            int field = parcel.readInt();
            // The char cast keeps the low 16 bits of the field header as the field number.
            switch ((char) field) {
                case 1:
                    code = ParcelReader.readInt(parcel, field);
                    break;
                case 2:
                    value = ParcelReader.readString(parcel, field);
                    break;
                default:
                    ParcelReader.skipField(parcel, field);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new ParcelableCode(code, value);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ParcelableCode[size];
    }
}
