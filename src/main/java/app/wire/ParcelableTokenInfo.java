/*
 * Immutable Parcelable carrying five strings and two nested ParcelableItem values. writeToParcel
 * writes the strings as fields 1 to 5 and the items as fields 6 and 7, all between beginHeader and
 * finishHeader, and passes the caller's flags down to the nested items.
 */
package app.wire;

import android.os.Parcel;
import android.os.Parcelable;
import parcelutil.ByteStrings;
import safeparcel.AbstractParcelable;

public final class ParcelableTokenInfo extends AbstractParcelable 
{
    public static final Parcelable.Creator<ParcelableTokenInfo> CREATOR = new TokenInfoCreator();
    public final String title;
    public final String subtitle;
    public final String detail;
    public final String label;
    public final String tag;
    public final ParcelableItem primaryItem;
    public final ParcelableItem secondaryItem;

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // The start position from beginHeader must reach finishHeader after the last field.
        int start = ByteStrings.beginHeader(parcel, 20293);
        ByteStrings.writeString(parcel, 1, title);
        ByteStrings.writeString(parcel, 2, subtitle);
        ByteStrings.writeString(parcel, 3, detail);
        ByteStrings.writeString(parcel, 4, label);
        ByteStrings.writeString(parcel, 5, tag);
        ByteStrings.writeParcelable(parcel, 6, primaryItem, flags);
        ByteStrings.writeParcelable(parcel, 7, secondaryItem, flags);
        ByteStrings.finishHeader(parcel, start);
    }

    /**
     * Each argument is stored as given; none is checked for null.
     */
    public ParcelableTokenInfo(String title, String subtitle, String detail, String label, String tag, ParcelableItem primaryItem, ParcelableItem secondaryItem) {
        this.title = title;
        this.subtitle = subtitle;
        this.detail = detail;
        this.label = label;
        this.tag = tag;
        this.primaryItem = primaryItem;
        this.secondaryItem = secondaryItem;
    }
}
