/*
 * Models a certificate record that Gson maps from JSON through the SerializedName keys, and makes
 * it Parcelable. The record holds an id, a group, a public key, a validity object and three
 * timestamps. writeToParcel flattens the fields in declaration order, and marks each nested object
 * with a 0 or 1 presence flag followed by its own inline fields. CertificateCreator rebuilds the
 * fields in that same order, so the two methods must be changed together.
 */
package br.gov.tordetra.lince.reader.entity

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import java.util.Date
import com.google.gson.annotations.SerializedName

@Keep
data class Certificate(

    @field:SerializedName("id")
    var id: String? = null,

    @field:SerializedName("group")
    var group: CertificateGroup? = null,

    @field:SerializedName("public_key")
    var publicKey: String? = null,

    @field:SerializedName("valid")
    var valid: Valid? = null,

    @field:SerializedName("created_at")
    var createdAt: Date? = null,

    @field:SerializedName("updated_at")
    var updatedAt: Date? = null,

    @field:SerializedName("revoked_at")
    var revokedAt: Date? = null

) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(id)

        // group and valid are written inline rather than through writeParcelable, so the int flag
        // is the only marker of a null. A present group becomes 1 followed by its id string.
        group.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                it.writeToParcel(out, flags)
            }

        }
        out.writeString(publicKey)

        valid.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                it.writeToParcel(out, flags)
            }
        }
        // The dates go through writeSerializable, which carries a null as null, so they need no
        // presence flag of their own.
        out.writeSerializable(createdAt)
        out.writeSerializable(updatedAt)
        out.writeSerializable(revokedAt)

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Certificate> = CertificateCreator()
    }

    class CertificateCreator : Parcelable.Creator<Certificate> {

        override fun createFromParcel(parcel: Parcel): Certificate {

            // Example: a certificate with no group and with a valid object is written as id, 0,
            // publicKey, 1, the fields of valid, then the three dates. The reads here consume that
            // same sequence.
            return Certificate(
                parcel.readString(),
                if (parcel.readInt() == 0) null else CertificateGroup.CREATOR.createFromParcel(parcel),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Valid.CREATOR.createFromParcel(parcel),
                parcel.readSerializable() as Date?,
                parcel.readSerializable() as Date?,
                parcel.readSerializable() as Date?
            )
        }


        override fun newArray(size: Int): Array<Certificate?> {
            return arrayOfNulls(size)
        }


    }

}
