/*
 * Holds an optional Ratio taken from the JSON key ratio, and parcels it inline behind a 0 or 1
 * presence flag.
 */
package br.gov.tordetra.lince.reader.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class Image( @field:SerializedName("ratio") var ratio: Ratio? = null ) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {

        // The flag lets createFromParcel skip Ratio.CREATOR when no ratio was written. Without it,
        // a null ratio could not be told apart from a present one.
        ratio.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                it.writeToParcel(out, flags)
            }

        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Image> = ImageCreator()
    }

    class ImageCreator : Parcelable.Creator<Image> {

        override fun createFromParcel(parcel: Parcel): Image {

            return Image(
                if (parcel.readInt() == 0) null else Ratio.CREATOR.createFromParcel(parcel)
            )
        }


        override fun newArray(size: Int): Array<Image?> {
            return arrayOfNulls(size)
        }


    }

}
