/*
 * Parcelable that pairs an int code with a String array. writeToParcel stores the code as field 1
 * and the array as field 2 inside one header block, and CREATOR rebuilds instances from a parcel.
 */
package app.wire;

import android.os.Parcel;
import android.os.Parcelable;

import common.ByteStrings;
import parcel.AbstractParcelable;

public final class StringArrayResult extends AbstractParcelable {
    public static final Parcelable.Creator<StringArrayResult> CREATOR = new StringArrayResultCreator();
    public final int code;
    public final String[] values;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        int header = ByteStrings.beginHeader(parcel, 20293);
        ByteStrings.writeInt(parcel, 1, this.code);
        ByteStrings.writeStringArray(parcel, 2, this.values);
        ByteStrings.finishHeader(parcel, header);
    }

    public StringArrayResult(int i, String[] values) {
        this.code = i;
        // The array reference is stored as passed, so any later change the caller makes to that
        // array shows up here.
        this.values = values;
    }
}
