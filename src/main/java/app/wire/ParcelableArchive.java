/*
 * Immutable Parcelable holding a header, two strings and four arrays, which writeToParcel writes
 * as numbered fields 1 to 7 inside one header block. The field numbers are what a reader switches
 * on, so they must match what CREATOR reads back.
 */
package app.wire;

import android.os.Parcel;
import android.os.Parcelable;
import parcelutil.ByteStrings;
import safeparcel.AbstractParcelable;

public final class ParcelableArchive extends AbstractParcelable {

    public static final Parcelable.Creator<ParcelableArchive> CREATOR = new ArchiveCreator();
    public final ParcelableHeader header;
    public final String title;
    public final String owner;
    public final ParcelableCode items[];
    public final ParcelableExtra extras[];
    public final String[] labels;
    public final ParcelableOption[] options;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The position returned here is passed to finishHeader once every field is written, and
        // all field writes must come between those two calls.
        int start = ByteStrings.beginHeader(parcel, 20293);
        ByteStrings.writeParcelable(parcel, 1, header, flags);
        ByteStrings.writeString(parcel, 2, title);
        ByteStrings.writeString(parcel, 3, owner);
        ByteStrings.writeTypedArray(parcel, 4, items, flags);
        ByteStrings.writeTypedArray(parcel, 5, extras, flags);
        ByteStrings.writeStringArray(parcel, 6, labels);
        ByteStrings.writeTypedArray(parcel, 7, options, flags);
        ByteStrings.finishHeader(parcel, start);
    }

    /**
     * Arrays are stored as given, not copied, so a caller that keeps a reference can still change
     * their contents.
     */
    public ParcelableArchive(ParcelableHeader header, String title, String owner, ParcelableCode[] items, ParcelableExtra[] extras, String[] labels, ParcelableOption[] options) {
        this.header = header;
        this.title = title;
        this.owner = owner;
        this.items = items;
        this.extras = extras;
        this.labels = labels;
        this.options = options;
    }
}
