/*
 * Carries a template, a list of string values, a bitmap, a revocation date and raw extra bytes as
 * one value that can be written into an Android Parcel and rebuilt from it. writeToParcel and
 * QRCodeDataCreator.createFromParcel form a pair, and they must write and read the fields in the
 * same order: the template with its presence flag, then the values, the image, revokedAt and
 * extra.
 */
package br.gov.tordetra.lince.reader.decoder

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import br.gov.tordetra.lince.reader.entity.Template
import java.util.Date

@Keep
data class QRCodeData(
    var template: Template? = null,
    var values: List<String>? = null,
    var image: Bitmap? = null,
    var revokedAt: Date? = null,
    var extra: ByteArray? = null
) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        // A leading int of 0 or 1 records whether a template follows, because the template is
        // written inline through its own writeToParcel. The creator checks this flag before it
        // calls Template.CREATOR.
        template.let {
            if (it == null) {
                out.writeInt(0)
            } else {
                out.writeInt(1)
                it.writeToParcel(out, flags)
            }

        }
        out.writeStringList(values)
        // writeParcelable stores the bitmap's class name along with the bitmap, so reading it back
        // needs the class loader that the creator supplies.
        out.writeParcelable(image, flags)
        out.writeSerializable(revokedAt)
        out.writeByteArray(extra)

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QRCodeData> = QRCodeDataCreator()
    }

    class QRCodeDataCreator : Parcelable.Creator<QRCodeData> {

        override fun createFromParcel(parcel: Parcel): QRCodeData {

            // The arguments are read in the exact order that writeToParcel wrote them. Reordering
            // either side shifts every later read onto the wrong data.
            return QRCodeData(
                if (parcel.readInt() == 0) null else Template.CREATOR.createFromParcel(parcel),
                parcel.createStringArrayList(),
                parcel.readParcelable(QRCodeData::class.java.classLoader),
                parcel.readSerializable() as Date?,
                parcel.createByteArray()
            )
        }


        override fun newArray(size: Int): Array<QRCodeData?> {
            return arrayOfNulls(size)
        }


    }


}
