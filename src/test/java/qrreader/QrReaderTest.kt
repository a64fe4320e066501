/*
 * Issues QR payloads with DocumentIssuer and reads them back through QrReader.decode, the parser
 * it returns and `verify`. Every read uses one fixed template and a certificate list built by
 * `certificates`, for payload types 1 to 6. `read` also checks that the parser's version equals
 * the template id before verifying. The tests cover the round trip of values, photo and extra
 * bytes, then signature and validity errors, header errors, and corrupt or truncated payloads.
 */
package qrreader

import br.gov.tordetra.lince.reader.decoder.QRCodeData
import br.gov.tordetra.lince.reader.entity.Certificate
import br.gov.tordetra.lince.reader.entity.CertificateGroup
import br.gov.tordetra.lince.reader.entity.Template
import br.gov.tordetra.lince.reader.entity.Valid
import br.gov.tordetra.lince.reader.exception.QRCodeCorruptionException
import br.gov.tordetra.lince.reader.exception.QRCodeMetadataException
import br.gov.tordetra.lince.reader.exception.QRCodeOutdatedCertificateException
import br.gov.tordetra.lince.reader.exception.QRCodeOutdatedTemplateException
import br.gov.tordetra.lince.reader.exception.QRCodeParseException
import br.gov.tordetra.lince.reader.exception.QRCodeSignatureException
import issuer.DocumentIssuer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.Date
import javax.imageio.ImageIO

/** A QR code from the issuer stand-in, through the app's reader, parsers and verifier. */
@RunWith(RobolectricTestRunner::class)
class QrReaderTest {
    /**
     * Seconds since the epoch, so `createdAt` is compared with `Date(now * 1000)` in milliseconds.
     */
    private val now = 1_700_000_000L
    // An id of 0x8000 or more must still name its template (not a negative id).
    private val template = Template(0x8107L, "CNH", null, null, null, CertificateGroup("g"), null, null, null, false)
    /**
     * A 3 by 4 PNG, so every decoded image must come back as 3 wide and 4 high.
     */
    private val photo = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(3, 4, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    /**
     * The certificate is valid from 1_600_000_000_000 ms to 1_800_000_000_000 ms, so `now`
     * (1_700_000_000_000 ms) falls inside it. The key defaults to the issuer's public key.
     */
    private fun certificates(key: String = DocumentIssuer.publicKey()) = listOf(
        Certificate("c", CertificateGroup("g"), key, Valid(Date(1_600_000_000_000), Date(1_800_000_000_000)), null, null, null)
    )

    private fun read(qr: ByteArray, key: String = DocumentIssuer.publicKey()): QRCodeData {
        val parser = QrReader.decode(qr).parser
        assertEquals(template.id, parser.version)
        return parser.verify(template, certificates(key))
    }

    /**
     * Issues with the template's id as an Int and no photo or extra.
     */
    private fun issue(type: Int, time: Long = now, values: List<String> = listOf("A")) =
        DocumentIssuer.issue(type, template.id!!.toInt(), time, values, null, null)

    @Test
    fun eachTypeReadsItsValuesPhotoAndExtra() {
        // The values mix non-ASCII letters, punctuation and an empty string, and all must come
        // back unchanged.
        val values = listOf("JOSÉ DA CONCEIÇÃO", "Nº 12.345-6/SP", "")
        for (type in 1..6) {
            // Only types 3 and above get extra bytes, so the extra is checked only for those.
            val extra = if (type >= 3) byteArrayOf(1, 2, 3) else null
            val qr = DocumentIssuer.issue(type, 0x8107, now, values, photo, extra)
            val result = QrReader.decode(qr)
            assertEquals(Date(now * 1000), result.createdAt)
            val data = read(qr)
            assertEquals("type $type", values, data.values)
            assertEquals(listOf(3, 4), listOf(data.image!!.width, data.image!!.height))
            if (extra != null) assertArrayEquals(extra, data.extra)
        }
    }

    @Test
    fun signatureAndValidityErrors() {
        for (type in 1..6) {
            // The creation time is signed: another time in the header breaks the signature.
            val retimed = "%08x".format(now + 1).toByteArray() + issue(type).let { it.copyOfRange(8, it.size) }
            assertThrows("type $type", QRCodeSignatureException::class.java) { read(retimed) }
            // Verifying with a key other than the issuer's public key fails the signature.
            assertThrows(QRCodeSignatureException::class.java) { read(issue(type), key = "bm8ga2V5") }
            // 1_500_000_000 s is 1_500_000_000_000 ms, which is before the certificate's start of
            // validity.
            assertThrows(QRCodeOutdatedCertificateException::class.java) { read(issue(type, time = 1_500_000_000)) }
        }
    }

    @Test
    fun headerErrors() {
        // Both malformed headers are rejected in decode, before any parser exists.
        assertThrows(QRCodeMetadataException::class.java) { QrReader.decode("not a header".toByteArray()) }
        assertThrows(QRCodeMetadataException::class.java) { QrReader.decode("6553f1".toByteArray()) }
        // Writes the time as 8 hex digits followed by type 07 over the first 10 bytes of a type 6
        // payload, and decode rejects that type.
        val type7 = "%08x07".format(now).toByteArray() + issue(6).let { it.copyOfRange(10, it.size) }
        assertThrows(QRCodeOutdatedTemplateException::class.java) { QrReader.decode(type7) }
    }

    @Test
    fun corruptAndTruncatedPayloads() {
        // 0xFE starts with the 7-bit code 127, past the alphabet.
        for (type in listOf(3, 4, 6)) {
            assertThrows("type $type", QRCodeCorruptionException::class.java) {
                // `issueFields` puts the single raw byte into the payload, and verifying it throws
                // a corruption error for each of these types.
                read(DocumentIssuer.issueFields(type, 0x8107, now, byteArrayOf(0xFE.toByte()), null, null))
            }
        }
        for (type in 4..6) {
            val qr = issue(type)
            // Dropping the last byte makes decode itself throw a parse error for types 4 to 6.
            assertThrows(QRCodeParseException::class.java) { QrReader.decode(qr.copyOf(qr.size - 1)) }
        }
    }
}
