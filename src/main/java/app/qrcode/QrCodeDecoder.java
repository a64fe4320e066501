/*
 * Splits a signed QR payload into length-prefixed segments, then checks the signature against
 * certificates whose validity covers the code's creation time, and builds the decoded result.
 * parse must run first: it stores the segments in decodedData, and getVersion and verify both read
 * that field and throw IllegalStateException while it is null. verify rebuilds the signed bytes
 * from the timestamp, version and stored segments, and tries each certificate in the list in turn.
 * On success it decodes the strings and an optional image; otherwise it tells a signature mismatch
 * apart from having no certificate for the creation date.
 */
package app.qrcode;

import app.codec.StringDecoder;
import security.SignatureVerifier;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import br.gov.tordetra.lince.reader.decoder.QRCodeData;
import br.gov.tordetra.lince.reader.entity.Certificate;
import br.gov.tordetra.lince.reader.entity.Template;
import br.gov.tordetra.lince.reader.exception.QRCodeCorruptionException;
import br.gov.tordetra.lince.reader.exception.QRCodeOutdatedCertificateException;
import br.gov.tordetra.lince.reader.exception.QRCodeParseException;
import br.gov.tordetra.lince.reader.exception.QRCodeSignatureException;
import br.gov.tordetra.lince.reader.exception.SymbolInvalidException;
import br.gov.tordetra.lince.reader.util.BufferDecoder;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;
import lombok.SneakyThrows;

public final class QrCodeDecoder implements QrParser {

    /**
     * Charset name used when the image header key is turned back into bytes before image decoding.
     */
    private static final String ISO_8859_1 = "ISO-8859-1";

    /**
     * Log tag for the two verify failure messages.
     */
    private static final String TAG = "QRCode6";

    // Image format header, packed into the low three bytes
    private static final int XNBO = 4345927;

    // Size of each big-endian length field
    private static final int LENGTH_FIELD_SIZE = 2;

    /**
     * Indices into the segments array, in the same order the segments appear in the buffer; the
     * length fields keep their own slots because verify signs them too.
     */
    private static final int TEMPLATE_ID = 0;
    private static final int SIGNATURE_LENGTH = 1;
    private static final int TEMPLATE_SIGNATURE = 2;
    private static final int IMAGES_LENGTH = 3;
    private static final int TEMPLATE_IMAGES = 4;
    private static final int STRINGS_LENGTH = 5;
    private static final int TEMPLATE_STRINGS = 6;
    private static final int EXTRA_DATA = 7;

    /**
     * Same object as StringDecoder.INSTANCE; verify uses it to split the decoded string segment
     * into values.
     */
    public static final StringDecoder valueParser = StringDecoder.INSTANCE;

    /**
     * Null until parse succeeds and replaced by each later parse; getVersion and verify depend on
     * it.
     */
    public DecodedData decodedData = null;

    /**
     * Each length is a two-byte big-endian unsigned value, so a segment holds at most 65535 bytes.
     * Example: a buffer starting 00 07 00 03 gives template id 7, a signature in bytes 4 to 6, and
     * the images length in bytes 7 and 8.
     */
    @Override
    public QrParser parse(final int version, final long timestamp, final byte[] buffer)
            throws QRCodeParseException {

        // Layout: template id, then length-prefixed signature, images and strings, then extra data
        final byte[][] segments = new byte[8][];
        // Each step starts where the previous one ended, so a wrong length value shifts every
        // later segment.
        int segmentStartOffset, segmentEndOffset;

        segmentStartOffset = 0;
        segmentEndOffset = segmentStartOffset + LENGTH_FIELD_SIZE;
        segments[TEMPLATE_ID] = copyRange(buffer, segmentStartOffset, segmentEndOffset);

        // Masking with 0xff stops sign extension: bytes 01 FF give 511, while unmasked FF would
        // widen to -1 and the OR would yield -1.
        Long templateId = (long) ((segments[TEMPLATE_ID][0] & 0xff) << 8
                | segments[TEMPLATE_ID][1] & 0xff);

        segmentStartOffset = segmentEndOffset;
        segmentEndOffset = segmentStartOffset + LENGTH_FIELD_SIZE;
        segments[SIGNATURE_LENGTH] = copyRange(buffer, segmentStartOffset, segmentEndOffset);

        int signatureSize = (segments[SIGNATURE_LENGTH][0] & 0xff) << 8
                | segments[SIGNATURE_LENGTH][1] & 0xff;

        segmentStartOffset = segmentEndOffset;
        segmentEndOffset = segmentStartOffset + signatureSize;
        segments[TEMPLATE_SIGNATURE] = copyRange(buffer, segmentStartOffset, segmentEndOffset);

        segmentStartOffset = segmentEndOffset;
        segmentEndOffset = segmentStartOffset + LENGTH_FIELD_SIZE;
        segments[IMAGES_LENGTH] = copyRange(buffer, segmentStartOffset, segmentEndOffset);

        int imagesSize = (segments[IMAGES_LENGTH][0] & 0xff) << 8
                | segments[IMAGES_LENGTH][1] & 0xff;

        segmentStartOffset = segmentEndOffset;
        segmentEndOffset = segmentStartOffset + imagesSize;
        segments[TEMPLATE_IMAGES] = copyRange(buffer, segmentStartOffset, segmentEndOffset);

        segmentStartOffset = segmentEndOffset;
        segmentEndOffset = segmentStartOffset + LENGTH_FIELD_SIZE;
        segments[STRINGS_LENGTH] = copyRange(buffer, segmentStartOffset, segmentEndOffset);

        int stringsSize = (segments[STRINGS_LENGTH][0] & 0xff) << 8
                | segments[STRINGS_LENGTH][1] & 0xff;

        segmentStartOffset = segmentEndOffset;
        segmentEndOffset = segmentStartOffset + stringsSize;
        segments[TEMPLATE_STRINGS] = copyRange(buffer, segmentStartOffset, segmentEndOffset);

        segmentStartOffset = segmentEndOffset;
        // Extra data is whatever is left after the strings and is empty when the buffer ends
        // exactly there.
        segmentEndOffset = buffer.length;
        segments[EXTRA_DATA] = copyRange(buffer, segmentStartOffset, segmentEndOffset);

        // The length fields are stored with their segments because verify feeds them back into the
        // signed bytes.
        decodedData = new DecodedData(templateId, version, timestamp, segments);

        return this;
    }

    /**
     * Rejects a range whose end lies past the buffer with QRCodeParseException, so a truncated
     * buffer fails as a parse error; the copy holds to minus from bytes.
     */
    private static byte[] copyRange(final byte[] buffer, final int from, final int to)
            throws QRCodeParseException {

        if (buffer.length < to) {

            throw new QRCodeParseException("Invalid range: from " + from + " to " + to);
        }

        return ArraysKt.copyOfRange(buffer, from, to);
    }

    /**
     * Returns the template id read from the first two bytes, not the version passed to parse.
     */
    @Override
    public Long getVersion() {

        if (decodedData != null && decodedData.templateId != null) {

            return decodedData.templateId;
        }

        throw new IllegalStateException("Dados não processados");
    }

    @Override
    @SneakyThrows
    public QRCodeData verify(
            final Template template,
            final List<Certificate> certificates) {

        if (decodedData == null) {

            throw new IllegalStateException("Dados não processados");
        }

        boolean verified = false;

        // Set once a certificate valid at the creation date has been tried
        boolean attempted = false;

        // Signed bytes, in order: low four bytes of the timestamp, one version byte, template id,
        // images length and images, strings length and strings; the signature segment, its length
        // and the extra data are not part of them.
        ByteArrayOutputStream signedByteBuffer = new ByteArrayOutputStream();

        byte[] timestampBytes = new byte[8];

        // putLong writes big-endian, so bytes 4 to 7 hold the low 32 bits; a timestamp of
        // 0x65000000 contributes 65 00 00 00.
        ByteBuffer.wrap(timestampBytes).putLong(decodedData.timestamp);

        signedByteBuffer.write(ArraysKt.copyOfRange(timestampBytes, 4, 8));

        // write(int) keeps only the low eight bits, so version 257 signs the same as version 1.
        signedByteBuffer.write(decodedData.version);
        signedByteBuffer.write(decodedData.parts[TEMPLATE_ID]);
        signedByteBuffer.write(decodedData.parts[IMAGES_LENGTH]);
        signedByteBuffer.write(decodedData.parts[TEMPLATE_IMAGES]);
        signedByteBuffer.write(decodedData.parts[STRINGS_LENGTH]);
        signedByteBuffer.write(decodedData.parts[TEMPLATE_STRINGS]);

        // The timestamp is in seconds and Date takes milliseconds, so 1 becomes 1000.
        Date creation = new Date(decodedData.timestamp * 1000);

        Date revokedAt = null;

        // Without a certificate group no certificate is tried, and the call ends in
        // QRCodeOutdatedCertificateException.
        if (template.getCertificateGroup() != null) {

            for (Certificate cert : certificates) {

                // Certificates with no validity are skipped; the window includes both ends, so a
                // creation time equal to from or until still qualifies.
                if (cert.getValid() != null
                        && !(creation.before(cert.getValid().getFrom())
                        || creation.after(cert.getValid().getUntil()))) {

                    // Candidates are tried in list order; the first whose key verifies wins, and
                    // its revocation date is carried into the result.
                    verified = SignatureVerifier.INSTANCE.verify(
                            signedByteBuffer.toByteArray(),
                            decodedData.parts[TEMPLATE_SIGNATURE],
                            cert.getPublicKey());

                    attempted = true;

                    if (verified) {

                        revokedAt = cert.getRevokedAt();
                        break;
                    }
                }
            }
        }

        if (verified) {

            QRCodeData data = new QRCodeData();

            data.setTemplate(template);
            // A revoked certificate is not rejected here; its revocation date, possibly null, goes
            // to the caller in the result.
            data.setRevokedAt(revokedAt);

            try {
                // The symbols decode to text; a SymbolInvalidException is rethrown as corruption
                // with its cause kept.
                data.setValues(valueParser.split(
                                StringDecoder.INSTANCE.decode(decodedData.parts[TEMPLATE_STRINGS]))
                );
            } catch (SymbolInvalidException e) {

                QRCodeCorruptionException ex = new QRCodeCorruptionException();
                ex.initCause(e);

                throw ex;
            }

            // The image is decoded only for a non-empty images segment; otherwise the result's
            // image is never set.
            if (decodedData.parts[TEMPLATE_IMAGES] != null && decodedData.parts[TEMPLATE_IMAGES].length != 0) {

                // putInt is big-endian, so dropping index 0 keeps the three low bytes of the
                // header constant.
                byte[] _key = ByteBuffer.allocate(4).putInt(XNBO).array();
                byte[] key = new byte[]{_key[1], _key[2], _key[3]};

                // The three header bytes are put in front of the image payload so BufferDecoder
                // gets header and payload as one buffer with its full length.
                byte[] imageBuffer = ArraysKt.plus(
                        new String(key, Charsets.US_ASCII).getBytes(Charset.forName(ISO_8859_1)),
                        decodedData.parts[TEMPLATE_IMAGES]);

                byte[] image = BufferDecoder.decodeBuffer(imageBuffer, imageBuffer.length);

                Bitmap bitmap = null;

                // A null from decodeBuffer leaves the bitmap null, and the null is still set on
                // the result.
                if (image != null) {

                    bitmap = BitmapFactory.decodeByteArray(
                            image,
                            0,
                            image.length);
                }


                data.setImage(bitmap);
            }

            // Extra data is passed on raw and may be empty.
            data.setExtra(decodedData.parts[EXTRA_DATA]);

            return data;
        } else if (attempted) {

            Log.d(TAG, "Não foi possível verificar a assinatura");

            throw new QRCodeSignatureException();
        } else {

            Log.d(
                    TAG, "Não foi possível encontrar um certificado válido para a data de criação do QRCode");

            throw new QRCodeOutdatedCertificateException();
        }
    }

    /**
     * Holds the parse result: template id, version, timestamp and the eight segments, with parts
     * holding the same array parse built.
     */
    public static final class DecodedData {

        public final Long templateId;
        public final int version;
        public final long timestamp;
        public final byte[][] parts;

        @Override
        public String toString() {

            return "DecodedData("
                    + "templateId="
                    + templateId
                    + ", "
                    + "version="
                    + version
                    + ", "
                    + "timestamp="
                    + timestamp
                    + ", "
                    + "parts="
                    + Arrays.toString(parts)
                    + ')';
        }

        public DecodedData(final Long templateId, final int version, final long timestamp,
                    final byte[][] parts) {

            this.templateId = templateId;
            this.version = version;
            this.timestamp = timestamp;
            this.parts = parts;
        }

        /**
         * Compares template id null-safely, then version, timestamp and parts, returning false at
         * the first difference.
         */
        @Override
        public boolean equals(Object other) {

            if (this == other) {

                return true;
            }

            if (!(other instanceof DecodedData)) {

                return false;
            }

            DecodedData that = (DecodedData) other;

            if (!Intrinsics.areEqual(templateId, that.templateId)) {

                return false;
            }

            if (!(version == that.version)) {

                return false;
            }

            if (!(timestamp == that.timestamp)) {

                return false;
            }

            if (!Intrinsics.areEqual(parts, that.parts)) {

                return false;
            }

            return true;
        }

        @Override
        public int hashCode() {

            // Mixes template id (0 when null) and version with factor 31, folds the timestamp's
            // high and low halves by XOR, and adds the parts hash.
            return Arrays.hashCode(parts) + 31 * (((templateId == null ? 0 : templateId.hashCode()) * 31 + version) * 31 + (int) (timestamp ^ (timestamp >>> 32)));
        }
    }
}
