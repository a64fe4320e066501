/*
 * Keeps an owner's name, mapped from the JSON key name, and moves it through a Parcel as a single
 * string that may be null.
 */
package br.gov.tordetra.lince.reader.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Owner( @field:SerializedName("name") var name: String? = null ) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // The name is the only entry written, so the creator's single readString reads it back.
        // writeString accepts null, and readString returns that null.
        out.writeString(name)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Owner> = OwnerCreator()
    }

    class OwnerCreator : Parcelable.Creator<Owner> {

        override fun createFromParcel(parcel: Parcel): Owner {

            return Owner(
                parcel.readString()
            )
        }


        override fun newArray(size: Int): Array<Owner?> {
            return arrayOfNulls(size)
        }


    }

}
