/*
 * Serializes values into an Android Parcel as a run of tagged fields and reads them back by field
 * id. When writing, markField puts an 8-byte header (a length placeholder, then the id) at the
 * parcel's data position and records where it started. The next markField or closeField goes back
 * and fills in that length. When reading, skipToField walks the headers from position, jumping by
 * each stored length, and createChild bounds a nested reader or writer to the field just reached.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseIntArray;

import app.collection.CacheMap;

import java.lang.reflect.Method;

public final class ParcelReaderWriter extends ParcelWriter {
    /**
     * Id from the last header read by skipToField; -1 until a header has been read.
     */
    public int currentFieldId;
    /**
     * Holds the id of the field opened last by markField, not a byte position; -1 means no field
     * is open, so closeField does nothing.
     */
    public int markedPosition;
    /**
     * Maps each marked field id to the parcel position of its header, which closeField uses to
     * patch the length.
     */
    public final SparseIntArray offsets;
    public final Parcel parcel;
    public final int parcelEnd;
    public final int parcelStart;
    /**
     * Start of the next header to read; skipToField advances it by each field's stored length.
     */
    public int position;
    public final String prefix;

    public ParcelReaderWriter(Parcel parcel) {
        // Reads from the parcel's current position to its end, with an empty prefix and new method
        // and class caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new CacheMap<String, Method>(),
                new CacheMap<String, Method>(), new CacheMap<String, Class>());
    }

    public ParcelReaderWriter(Parcel parcel, int start, int end, String prefix, CacheMap<String, Method> writeMethods,
            CacheMap<String, Method> readMethods, CacheMap<String, Class> classes) {
        super(writeMethods, readMethods, classes);
        this.markedPosition = -1;
        this.currentFieldId = -1;
        this.offsets = new SparseIntArray();
        this.parcel = parcel;
        this.parcelStart = start;
        this.parcelEnd = end;
        this.position = start;
        this.prefix = prefix;
    }

    /** Writes the length of the field opened last into its header. */
    @Override
    public final void closeField() {
        int fieldId = this.markedPosition;
        if (fieldId >= 0) {
            int fieldStart = this.offsets.get(fieldId);
            int dataPosition = this.parcel.dataPosition();
            this.parcel.setDataPosition(fieldStart);
            // The stored length includes the header. A field marked at 100 whose data ends at 140
            // gets 40, so a reader adding 40 to 100 lands on the next header.
            this.parcel.writeInt(dataPosition - fieldStart);
            this.parcel.setDataPosition(dataPosition);
        }
    }

    @Override
    public final ParcelWriter createChild() {
        Parcel parcel = this.parcel;
        // The child starts at the parcel's data position and shares the parent's caches. If the
        // parent has not moved past any header, it keeps the parent's end. Otherwise position
        // already points past the field just reached, so the child ends where that field ends.
        return new ParcelReaderWriter(parcel, parcel.dataPosition(), this.position == this.parcelStart ? this.parcelEnd : this.position, this.prefix + "  ", this.writeMethods, this.readMethods, this.classes);
    }

    @Override
    public final boolean readBoolean() {
        boolean value = false;
        // Any nonzero int reads as true, matching the 1 or 0 written by writeBoolean.
        if (this.parcel.readInt() != 0) {
            value = true;
        }
        return value;
    }

    @Override
    public final byte[] readByteArray() {
        int readInt = this.parcel.readInt();
        // A negative count is the null marker written by writeByteArray.
        if (readInt < 0) {
            return null;
        }
        byte[] bytes = new byte[readInt];
        // The array is sized from the leading count, then Parcel.readByteArray fills it from its
        // own length-prefixed data, so both counts must agree.
        this.parcel.readByteArray(bytes);
        return bytes;
    }

    @Override
    public final CharSequence readCharSequence() {
        return (CharSequence) TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(this.parcel);
    }

    @Override
    public final int readInt() {
        return this.parcel.readInt();
    }

    @Override
    public final <T extends Parcelable> T readParcelable() {
        return this.parcel.readParcelable(ParcelReaderWriter.class.getClassLoader());
    }

    @Override
    public final String readString() {
        return this.parcel.readString();
    }

    /** Closes the previous field and writes a header (length placeholder and id) for a new one. */
    @Override
    public final void markField(int fieldId) {
        // Closing first patches the previous field's length with the current position, which is
        // also where the new header begins.
        closeField();
        this.markedPosition = fieldId;
        this.offsets.put(fieldId, this.parcel.dataPosition());
        writeInt(0);
        writeInt(fieldId);
    }

    /** Moves forward through the field headers until the field with the given id is reached. */
    @Override
    public final boolean skipToField(int fieldId) {
        while (true) {
            int currentPosition = this.position;
            if (currentPosition >= this.parcelEnd) {
                break;
            }
            int lastFieldId = this.currentFieldId;
            // A match is found on the pass after its header is read. The parcel then sits at the
            // start of that field's data, while position already points to the next header.
            if (lastFieldId == fieldId) {
                return true;
            }
            // Ids are compared as decimal strings. With last id 5 and request 12, "5" sorts after
            // "12", so it returns false. With last id 10 and request 9, "10" sorts before "9", so
            // the search goes on. The starting -1 sorts before any nonnegative id.
            if (String.valueOf(lastFieldId).compareTo(String.valueOf(fieldId)) > 0) {
                return false;
            }
            this.parcel.setDataPosition(currentPosition);
            int readInt = this.parcel.readInt();
            this.currentFieldId = this.parcel.readInt();
            // The stored length counts from the header start, so this moves to the next header.
            this.position += readInt;
        }
        // The loop can stop right after reading the last header in range, so that header's id
        // still needs checking.
        if (this.currentFieldId == fieldId) {
            return true;
        }
        return false;
    }

    @Override
    public final void writeBoolean(boolean value) {
        this.parcel.writeInt(value ? 1 : 0);
    }

    @Override
    public final void writeByteArray(byte[] bytes) {
        if (bytes != null) {
            this.parcel.writeInt(bytes.length);
            this.parcel.writeByteArray(bytes);
            return;
        }
        // -1 marks a null array for readByteArray.
        this.parcel.writeInt(-1);
    }

    @Override
    public final void writeCharSequence(CharSequence charSequence) {
        TextUtils.writeToParcel(charSequence, this.parcel, 0);
    }

    @Override
    public final void writeInt(int value) {
        this.parcel.writeInt(value);
    }

    @Override
    public final void writeParcelable(Parcelable parcelable) {
        this.parcel.writeParcelable(parcelable, 0);
    }

    @Override
    public final void writeString(String value) {
        this.parcel.writeString(value);
    }
}
