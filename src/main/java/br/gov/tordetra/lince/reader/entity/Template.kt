/*
 * Describes a document template decoded from JSON by Gson, with a nested owner, image, field list,
 * certificate group and validity period, and carries it across Android components as a Parcelable.
 * On every construction the init block replaces the three display texts according to the name.
 * writeToParcel flattens the object and its nested objects into one stream, and TemplateCreator
 * rebuilds it by reading the same sequence through each nested type's CREATOR, so the two methods
 * must change together.
 */
package br.gov.tordetra.lince.reader.entity

import android.os.Parcel
import android.os.Parcelable

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.util.ArrayList
import java.util.Date

@Keep
data class Template @JvmOverloads constructor(
    @field:SerializedName("id") var id: Long?,
    @field:SerializedName("name") var name: String?,
    @field:SerializedName("owner") var owner: Owner?,
    @field:SerializedName("image") var image: Image?,
    @field:SerializedName("fields") var fields: List<Field>?,
    @field:SerializedName("certificate_group") var certificateGroup: CertificateGroup?,
    @field:SerializedName("valid") var valid: Valid?,
    @field:SerializedName("created_at") var createdAt: Date?,
    @field:SerializedName("updated_at") var updatedAt: Date?,
    @field:SerializedName("sandbox") var sandbox: Boolean?,
    var description: String? = null,
    var externalLink: String? = null,
    var externalLinkDescription: String? = null
) : Parcelable {

    /**
     * Every argument is null here, so init takes the else branch and even an empty instance
     * carries the generic texts.
     */
    constructor() : this(null, null, null, null, null, null, null, null, null, null, null, null, null)

    // The description and external link always follow from the template name, overriding the given values
    init {
        // Six exact, case-sensitive names are matched, and the HOM-style names reuse the texts of
        // their counterparts. A null or unknown name falls to the else branch.
        when (name) {
            "CNH" -> {
                description = "Todas as Carteiras Nacionais de Habilitação (CNH) emitidas desde maio de 2017 possuem o QR Code Vio.\n\nEstá disponível também a versão digital. Para usá-la instale o aplicativo Carteira Digital de Trânsito disponível gratuitamente nas lojas."
                externalLink = "https://services.example/carteira-digital/"
                externalLinkDescription = "Conheça a Carteira Digital"
            }
            "DNI" -> {
                description = "O Documento Nacional de Identidade (DNI) tem fé pública com validade em todo o território nacional.\n\nA partir do segundo semestre de 2018, a emissão do DNI poderá ser solicitada por qualquer cidadão."
                externalLink = "https://dni.gov.br/"
                externalLinkDescription = "Conheça o DNI"
            }
            "CRLV Digital" -> {
                description = "Documento Digital do Veículo (CRLV Digital) tem a mesma validade da versão em papel.\n\nPor enquanto, disponível apenas em alguns Estados. Até o início de 2019 estará disponível para todo o Brasil."
                externalLink = "https://services.example/carteira-digital/"
                externalLinkDescription = "Conheça a Carteira Digital"
            }
            "CRLV Digital HOM" -> {
                description = "Documento Digital do Veículo (CRLV Digital) tem a mesma validade da versão em papel.\n\nPor enquanto, disponível apenas em alguns Estados. Até o início de 2019 estará disponível para todo o Brasil."
                externalLink = "https://services.example/carteira-digital/"
                externalLinkDescription = "Conheça a Carteira Digital"
            }
            "Placa Veicular" -> {
                description = "Esta placa faz parte de um banco de dados conjunto entre os países do bloco Mercosul.\n\nO código seguro da placa é destinado às autoridades de controle para uso durante a fiscalização dos veículos.\n\nPara consultar a vinculação desta placa ao respectivo veículo acesse o:"
                externalLink = "https://vehicle-portal.example/#/placaVeicular?serie="
                externalLinkDescription = "Portal de Serviços Senatran"
            }
            "PLACA-VEICULAR-HOM" -> {
                description = "Esta placa faz parte de um banco de dados conjunto entre os países do bloco Mercosul.\n\nO código seguro da placa é destinado às autoridades de controle para uso durante a fiscalização dos veículos.\n\nPara consultar a vinculação desta placa ao respectivo veículo acesse o:"
                externalLink = "https://vehicle-portal.example/#/placaVeicular?serie="
                externalLinkDescription = "Portal de Serviços Senatran"
            }
            else -> {
                description = "O Vio faz a leitura do QR Code de um documento e extrai as informações autênticas nele contidas.\n\nÉ possível a verificar a integridade do documento comparando-o com as informações apresentadas pelo Vio."
                externalLink = "https://services.example/vio/"
                externalLinkDescription = "Acesse o portal do Vio"
            }
        }
    }

    /**
     * Zero means the parcel holds no file descriptors.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * A nullable value the Parcel cannot mark by itself gets a leading int: 0 when it is absent
     * and 1 when it is present. Strings and Serializable dates carry their own null marker, so
     * they get no flag.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        if (id == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeLong(id!!)
        }
        out.writeString(name)
        if (owner == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // Nested objects are written inline rather than with writeParcelable, so the reader
            // must call Owner.CREATOR directly instead of readParcelable.
            owner?.writeToParcel(out, flags)
        }
        if (image == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            image?.writeToParcel(out, flags)
        }
        if (fields == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // The count comes before the items so that the reader can size its list and know when
            // to stop. For example, three fields write 1, 3, and then each field's own data.
            out.writeInt(fields!!.size)
            for (item in fields!!) {
                item.writeToParcel(out, flags)
            }
        }
        if (certificateGroup == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            certificateGroup?.writeToParcel(out, flags)
        }
        if (valid == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            valid?.writeToParcel(out, flags)
        }
        out.writeSerializable(createdAt)
        out.writeSerializable(updatedAt)

        if (sandbox == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            // A Boolean takes two ints: true writes 1, 1, false writes 1, 0, and null writes only
            // 0.
            out.writeInt(if (sandbox!!) 1 else 0)
        }
        // These three texts are stored, but init recomputes them from the name when the creator
        // builds the new object, so the values read back are replaced.
        out.writeString(description)
        out.writeString(externalLink)
        out.writeString(externalLinkDescription)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Template> = TemplateCreator()
    }

    class TemplateCreator : Parcelable.Creator<Template> {
        /**
         * Kotlin evaluates the arguments from left to right. This keeps each flag read just before
         * the value it guards, in the same order the values were written.
         */
        override fun createFromParcel(parcel: Parcel): Template {
            return Template(
                if (parcel.readInt() == 0) null else parcel.readLong(),
                parcel.readString(),
                if (parcel.readInt() == 0) null else Owner.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Image.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else {
                    // A list that is present but empty reads a size of 0 and yields an empty
                    // ArrayList, not null.
                    val size = parcel.readInt()
                    val list = ArrayList<Field>(size)
                    for (i in 0 until size) {
                        list.add(Field.CREATOR.createFromParcel(parcel))
                    }
                    list
                },
                if (parcel.readInt() == 0) null else CertificateGroup.CREATOR.createFromParcel(parcel),
                if (parcel.readInt() == 0) null else Valid.CREATOR.createFromParcel(parcel),
                parcel.readSerializable() as Date?,
                parcel.readSerializable() as Date?,
                if (parcel.readInt() == 0) null else parcel.readInt() != 0,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<Template?> {
            return arrayOfNulls(size)
        }
    }
}
