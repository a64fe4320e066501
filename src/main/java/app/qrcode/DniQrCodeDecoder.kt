/*
 * Parses a signed QR payload into a DecodedData record, then checks its signature against dated
 * certificates and builds a QRCodeData result. Call parse before getVersion or verify: both read
 * the decoded field that parse fills, and they throw IllegalStateException while it is null. parse
 * rebuilds the exact bytes that were signed. These are a hex text of the production date and
 * version, then the template version bytes and each length-prefixed block, leaving out the
 * 256-byte signature. verify picks certificates whose validity window covers the production date
 * and checks the signature with them. It then decodes the field text and the image block.
 */
package app.qrcode

import app.codec.StringDecoder
import br.gov.tordetra.lince.reader.decoder.QRCodeData
import br.gov.tordetra.lince.reader.entity.Certificate
import br.gov.tordetra.lince.reader.entity.Template
import br.gov.tordetra.lince.reader.exception.QRCodeCorruptionException
import br.gov.tordetra.lince.reader.exception.QRCodeOutdatedCertificateException
import br.gov.tordetra.lince.reader.exception.QRCodeParseException
import br.gov.tordetra.lince.reader.exception.QRCodeSignatureException
import br.gov.tordetra.lince.reader.util.BufferDecoder
import security.SignatureVerifier

import android.graphics.BitmapFactory
import android.util.Log

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.Date

class DniQrCodeDecoder : QrParser {
    companion object {
        init {
            // This runs in the companion's init, so the library is loaded once, when the class is
            // first initialized.
            System.loadLibrary("img_decoder")
        }
    }

    /**
     * data is the rebuilt signed byte string and signature the 256 raw signature bytes. image
     * holds the content block, and extra holds any trailing bytes, or null when none remain.
     */
    data class DecodedData(
        val templateId: Long?,
        val timestamp: Long,
        val data: ByteArray?,
        val signature: ByteArray?,
        val fields: String?,
        val image: ByteArray?,
        val extra: ByteArray?
    )

    /**
     * Each parse call replaces this field, so an instance holds only the latest payload.
     */
    @JvmField
    var decoded: DecodedData? = null

    override fun getVersion(): Long {
        return decoded?.templateId ?: throw IllegalStateException("Dados não processados")
    }

    override fun verify(
        template: Template,
        certificates: MutableList<Certificate>
    ): QRCodeData {
        val decoded = decoded ?: throw IllegalStateException("Dados não processados")

        // Encontra a data solicitada na cadeia de certificados e o certificado da chave pública da CI
        var validSignature = false
        var certificateFound = false
        var revokedAt: Date? = null
        for (certificate in certificates) {
            // The timestamp is in seconds and Date wants milliseconds, so a stored value of 1
            // becomes 1000 ms.
            val ts = Date(decoded.timestamp * 1000)
            // before and after are strict, so a timestamp equal to either bound counts as inside
            // the window.
            if (ts.before(certificate.valid!!.from)) continue
            if (ts.after(certificate.valid!!.until)) continue

            // This flag lets the code below tell a failed signature apart from a missing
            // certificate. The first certificate whose key verifies wins, and its revokedAt is
            // passed on.
            certificateFound = true
            if (SignatureVerifier.verify(decoded.data!!, decoded.signature!!, certificate.publicKey!!)) {
                validSignature = true
                revokedAt = certificate.revokedAt
                break
            }
        }

        if (validSignature) {
            val qrCodeData = QRCodeData()
            qrCodeData.template = template
            qrCodeData.revokedAt = revokedAt

            try {
                // Null fields give null values. Any error while splitting is rethrown as
                // QRCodeCorruptionException.
                qrCodeData.values = decoded.fields?.let { StringDecoder.split(it).toTypedArray() }
                    ?.let { listOf(*it) }
            } catch (ex: Throwable) {
                Log.d("QRCode-DNI", "Não foi possível extrair os campos do template", ex)
                throw QRCodeCorruptionException(ex)
            }

            try {
                qrCodeData.image = decoded.image?.let { image ->
                    // The image data is prefixed with the 3 low bytes of 0x425047 ("BPG")
                    val bytes = ByteBuffer.allocate(Int.SIZE_BYTES)
                        .putInt(4345927).array()
                    // Bytes 1 to 3 of the big-endian int are its three low bytes. The round trip
                    // through US-ASCII and ISO-8859-1 leaves bytes below 0x80 unchanged.
                    val header =
                        String(byteArrayOf(bytes[1], bytes[2], bytes[3]), Charsets.US_ASCII)
                            .toByteArray(Charset.forName("ISO-8859-1"))
                    val bos = ByteArrayOutputStream()
                    bos.write(header)
                    bos.write(image)

                    val encodedImage = bos.toByteArray()
                    // If BufferDecoder returns null, the image stays null. Otherwise BitmapFactory
                    // builds the bitmap from the decoded bytes.
                    val decodedImage = BufferDecoder.decodeBuffer(encodedImage, encodedImage.size)
                    decodedImage?.let { BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.size) }
                }
            } catch (ex: Throwable) {
                Log.d("QRCode-DNI", "Não foi possível extrair os campos do template", ex)
                throw QRCodeCorruptionException(ex)
            }

            // The trailing bytes are passed on as they are; they are not part of the signed data.
            qrCodeData.extra = decoded.extra
            return qrCodeData
        }

        // Reached only when at least one certificate covered the date but none of their keys
        // verified the signature.
        if (certificateFound) {
            Log.d("QRCode-DNI", "Não foi possível verificar a assinatura")
            throw QRCodeSignatureException()
        }

        Log.d(
            "QRCode-DNI",
            "Não foi possível encontrar um certificado válido para a data de criação do QRCode"
        )
        // No certificate covered the production date, which includes the case of an empty list.
        throw QRCodeOutdatedCertificateException()
    }

    override fun parse(
        version: Int,
        productionDate: Long,
        data: ByteArray
    ): QrParser {
        // Collects the bytes the signature covers, in payload order, with the signature block left
        // out.
        val signedData = ByteArrayOutputStream()
        var pos = 0

        val featuresAsHex = StringBuilder()

        // toHexString writes lowercase and padStart never truncates. For example, date 0x5F000000
        // and version 3 give the text "5f00000003".
        val timestampHex = java.lang.Long.toHexString(productionDate).padStart(8, '0')
        featuresAsHex.append(timestampHex)
        val versionHex = Integer.toHexString(version).padStart(2, '0')
        featuresAsHex.append(versionHex)

        try {
            signedData.write(
                featuresAsHex.toString().toByteArray(Charset.forName("ISO-8859-1"))
            )
        } catch (ex: IOException) {
            Log.d("QRCode-DNI", "Não foi possível extrair os campos do template", ex)
            throw QRCodeCorruptionException(ex)
        }

        val templateVersion: Int
        try {
            // Reads a big-endian unsigned 16-bit value. The first byte is sign-extended, so the
            // final and 0xFFFF clears the high bits: bytes 0x81 0x02 give 0x8102, which is 33026.
            // A payload shorter than two bytes throws, and the error becomes
            // QRCodeCorruptionException.
            templateVersion = (data[pos++].toInt().shl(8))
                .or(data[pos++].toInt().and(0xFF))
                .and(0xFFFF)
        } catch (ex: Throwable) {
            Log.d("QRCode-DNI", "Não foi possível extrair a versão do template", ex)
            throw QRCodeCorruptionException(ex)
        }
        // The two template-version bytes are part of the signed data.
        signedData.write(data, 0, pos)

        // The next 256 bytes are the signature. They are taken out but not written to signedData.
        if (data.size < pos + 256) throw QRCodeParseException("Invalid range: from $pos to ${pos + 256}")
        val signature = data.copyOfRange(pos, 256 + pos).apply {
            pos += 256
        }

        val contentCollection: ByteArray
        try {
            // A 16-bit length is followed by that many content bytes. copyOfRange throws if the
            // length runs past the end of data.
            val contentCollectionLength = (data[pos++].toInt().shl(8))
                .or(data[pos++].toInt().and(0xFF))
                .and(0xFFFF)
            contentCollection = data.copyOfRange(pos, pos + contentCollectionLength).apply {
                pos += contentCollectionLength
            }
            // Starting two bytes earlier puts the length prefix into the signed data along with
            // the content.
            signedData.write(data, pos - contentCollectionLength - 2, contentCollectionLength + 2)
        } catch (ex: Throwable) {
            Log.d("QRCode-DNI", "Não foi possível extrair os campos do template", ex)
            throw QRCodeCorruptionException(ex)
        }

        val fields: String
        try {
            val fieldsLength = (data[pos++].toInt().shl(8))
                .or(data[pos++].toInt().and(0xFF))
                .and(0xFFFF)
            // The field block has the same length-prefixed layout and is turned into text by
            // StringDecoder before pos moves on.
            fields = data.copyOfRange(pos, pos + fieldsLength)
                .run { StringDecoder.decode(this) }
            pos += fieldsLength
            signedData.write(data, pos - fieldsLength - 2, fieldsLength + 2)
        } catch (ex: Throwable) {
            Log.d("QRCode-DNI", "Não foi possível extrair o tamanho dos campos", ex)
            throw QRCodeCorruptionException(ex)
        }

        // Bytes after the fields become extra, or null when nothing is left.
        val extra = if (data.size > pos) data.copyOfRange(pos, data.size) else null

        // The template version read from the payload, not the version argument, becomes the
        // templateId that getVersion returns.
        this.decoded = DecodedData(
            templateVersion.toLong(),
            productionDate,
            signedData.toByteArray(),
            signature,
            fields,
            contentCollection,
            extra
        )

        return this
    }
}
