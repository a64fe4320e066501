/*
 * Parcelable value that carries six ints, a flag and a label, all fixed at construction.
 * writeToParcel writes them as numbered fields 1 to 8 inside a single header block, and CREATOR
 * rebuilds instances from a parcel.
 */
package app.wire;

import android.os.Parcel;
import android.os.Parcelable;

import common.ByteStrings;
import parcel.AbstractParcelable;

public final class SettingsResult extends AbstractParcelable {
    public static final Parcelable.Creator<SettingsResult> CREATOR = new SettingsResultCreator();
    public final int versionA;
    public final int versionB;
    public final int versionC;
    public final int versionD;
    public final int versionE;
    public final int versionF;
    public final boolean enabled;
    public final String label;

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        // beginHeader returns a position that finishHeader needs in order to close the block, so
        // every field write must sit between the two calls. 20293 is the same header value that
        // StringArrayResult passes.
        int header = ByteStrings.beginHeader(parcel, 20293);
        // Each value goes under its own field id, and a reader matches values by that id, so ids
        // must not be reused or renumbered.
        ByteStrings.writeInt(parcel, 1, this.versionA);
        ByteStrings.writeInt(parcel, 2, this.versionB);
        ByteStrings.writeInt(parcel, 3, this.versionC);
        ByteStrings.writeInt(parcel, 4, this.versionD);
        ByteStrings.writeInt(parcel, 5, this.versionE);
        ByteStrings.writeInt(parcel, 6, this.versionF);
        ByteStrings.writeBoolean(parcel, 7, this.enabled);
        ByteStrings.writeString(parcel, 8, this.label);
        ByteStrings.finishHeader(parcel, header);
    }

    public SettingsResult(int i, int i2, int i3, int i4, int i5, int i6, boolean z, String str) {
        this.versionA = i;
        this.versionB = i2;
        this.versionC = i3;
        this.versionD = i4;
        this.versionE = i5;
        this.versionF = i6;
        this.enabled = z;
        this.label = str;
    }
}
