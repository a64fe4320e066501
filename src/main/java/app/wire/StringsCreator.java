/*
 * Rebuilds a ParcelableHeader from a parcel that holds up to seven string fields. readHeader gives
 * the end position of the block, and the loop reads one field header at a time until that
 * position. The low 16 bits of each header choose the field: ids 1 to 7 fill the matching string,
 * and any other id is skipped so that reading continues.
 */
package app.wire;

import android.os.Parcel;
import android.os.Parcelable;

import parcel.ParcelReader;

public final class StringsCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = ParcelReader.readHeader(parcel);
        // A field that is missing from the parcel stays null in the result.
        String str = null;
        String str2 = null;
        String str3 = null;
        String str4 = null;
        String str5 = null;
        String str6 = null;
        String str7 = null;
        while (parcel.dataPosition() < end) {
            int i = parcel.readInt();
            // Casting to char keeps the low 16 bits as the field id, so a header whose low bits
            // are 3 fills str3. The full header is still passed to readString.
            switch ((char) i) {
                case 1:
                    str = ParcelReader.readString(parcel, i);
                    break;
                case 2:
                    str2 = ParcelReader.readString(parcel, i);
                    break;
                case 3:
                    str3 = ParcelReader.readString(parcel, i);
                    break;
                case 4:
                    str4 = ParcelReader.readString(parcel, i);
                    break;
                case 5:
                    str5 = ParcelReader.readString(parcel, i);
                    break;
                case 6:
                    str6 = ParcelReader.readString(parcel, i);
                    break;
                case 7:
                    str7 = ParcelReader.readString(parcel, i);
                    break;
                default:
                    // skipField moves past a field with an unknown id so the next header can be
                    // read.
                    ParcelReader.skipField(parcel, i);
                    break;
            }
        }
        // Called after the loop to check the final position against end.
        ParcelReader.ensureAtEnd(parcel, end);
        return new ParcelableHeader(str, str2, str3, str4, str5, str6, str7);
    }

    @Override
    public final Object[] newArray(int i) {
        // Returns an array of the requested length with every slot null.
        return new ParcelableHeader[i];
    }
}
