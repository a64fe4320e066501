/*
 * Wraps a single nullable group id that Gson reads from JSON. The id passes through a Parcel as
 * one string, and the class bases both ordering and equality on that id alone.
 */
package br.gov.tordetra.lince.reader.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

@Keep
data class CertificateGroup(

    @field:SerializedName("id")
    var id: String? = null

) : Parcelable, Comparable<CertificateGroup> {

    /**
     * Null ids sort before any non-null id. Two nulls compare as 0, a null against "A" gives -1,
     * and "A" against null gives 1. Two non-null ids use String ordering.
     */
    override fun compareTo(other: CertificateGroup): Int {

        if (this.id != null) {

            if (other.id == null) {

                return 1
            }

            // Both ids are known to be non-null at this point, so the !! assertions cannot throw.
            return id!!.compareTo(other.id!!)

        } else {

            if (other.id == null) {
                return 0
            }

            return -1
        }

    }

    /**
     * Equality requires exactly the same class and equal ids, and counts two null ids as equal.
     * This matches compareTo, which returns 0 for that pair.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || CertificateGroup::class.java != other.javaClass) {
            return false
        }
        other as CertificateGroup

        if (id != null) {
            return id == other.id
        } else if (other.id != null) {
            return false
        }
        return true
    }

    override fun hashCode(): Int {
        // A null id hashes to 0, so any two objects that equals accepts share the same hash.
        return if (id != null) id!!.hashCode() else 0
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {

        out.writeString(id)

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CertificateGroup> = CertificateGroupCreator()
    }

    class CertificateGroupCreator : Parcelable.Creator<CertificateGroup> {

        override fun createFromParcel(parcel: Parcel): CertificateGroup {

            return CertificateGroup(
                id = parcel.readString()
            )
        }


        override fun newArray(size: Int): Array<CertificateGroup?> {
            return arrayOfNulls(size)
        }


    }

}
