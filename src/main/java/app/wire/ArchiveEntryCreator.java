/*
 * Rebuilds an ArchiveEntry from a parcel by reading a header that gives the end position, then
 * looping over tagged fields until that position. Field 1 becomes the title, field 2 the owner,
 * and any other field is skipped, so a field that never appears leaves its value null.
 */
package app.wire;

import android.os.Parcel;
import android.os.Parcelable;
import safeparcel.ParcelReader;

public final class ArchiveEntryCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        String title = null;
        String owner = null;
        while (parcel.dataPosition() < end) {
            int field = parcel.readInt();
            // The cast to char keeps only the low 16 bits of the field header, which the switch
            // uses as the field number.
            switch ((char) field) {
                case 1:
                    title = ParcelReader.readString(parcel, field);
                    break;
                case 2:
                    owner = ParcelReader.readString(parcel, field);
                    break;
                default:
                    ParcelReader.skipField(parcel, field);
                    break;
            }
        }
        ParcelReader.ensureAtEnd(parcel, end);
        return new ArchiveEntry(title, owner);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ArchiveEntry[size];
    }
}
