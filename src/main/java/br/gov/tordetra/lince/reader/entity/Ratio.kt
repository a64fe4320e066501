/*
 * Holds a width and height pair, filled from JSON by Gson through the serialized names and passed
 * between Android components as a Parcelable. Each nullable side is written as a presence flag and
 * then its value, and RatioCreator reads them back in that same order.
 */
package br.gov.tordetra.lince.reader.entity

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

@Keep
data class Ratio(
    @field:SerializedName("width") var width: Int? = 0,
    @field:SerializedName("height") var height: Int? = 0) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Ratio(16, 9) writes 1, 16, 1, 9, while a null width writes 0, 1, 9, which is only three
     * ints.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        if (width == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(width!!)
        }
        if (height == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(height!!)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Ratio> = RatioCreator()
    }

    class RatioCreator : Parcelable.Creator<Ratio> {
        override fun createFromParcel(parcel: Parcel): Ratio {
            return Ratio(
                if (parcel.readInt() == 0) null else parcel.readInt(),
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        override fun newArray(size: Int): Array<Ratio?> {
            return arrayOfNulls(size)
        }
    }
}
