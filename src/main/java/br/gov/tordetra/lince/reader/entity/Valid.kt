/*
 * Holds an optional validity period, from and until, decoded by Gson and passed as a Parcelable.
 * Both dates go through writeSerializable, which records null by itself, so no presence flags are
 * needed. ValidCreator reads the dates back in the same order and casts each to Date?.
 */
package br.gov.tordetra.lince.reader.entity

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.util.Date

@Keep
data class Valid(
    @field:SerializedName("from") var from: Date? = null,
    @field:SerializedName("until") var until: Date? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeSerializable(from)
        out.writeSerializable(until)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Valid> = ValidCreator()
    }

    class ValidCreator : Parcelable.Creator<Valid> {
        override fun createFromParcel(parcel: Parcel): Valid {
            return Valid(
                parcel.readSerializable() as Date?,
                parcel.readSerializable() as Date?
            )
        }

        override fun newArray(size: Int): Array<Valid?> {
            return arrayOfNulls(size)
        }
    }
}
