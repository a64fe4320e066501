/*
 * Describes one named field with a label and an optional hidden flag. Gson binds it from JSON
 * keys, and it is carried through a Parcel as two strings followed by the flag.
 */
package br.gov.tordetra.lince.reader.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Field(

    @field:SerializedName("name")
    var name: String? = null,

    @field:SerializedName("label")
    var label: String? = null,

    @field:SerializedName("hidden")
    var hidden: Boolean? = null

) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeString(label)

        // A nullable Boolean takes two ints: a presence flag, then 1 or 0 for the value. null
        // writes 0, false writes 1 then 0, and true writes 1 then 1.
        hidden.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                out.writeInt(if (it) 1 else 0)
            }
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Field> = FieldCreator()
    }

    class FieldCreator : Parcelable.Creator<Field> {

        override fun createFromParcel(parcel: Parcel): Field {

            // The second int is read only when the presence flag is non-zero. A null therefore
            // consumes exactly the single int that writeToParcel wrote for it.
            return Field(
                parcel.readString(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<Field?> {
            return arrayOfNulls(size)
        }

    }

}
