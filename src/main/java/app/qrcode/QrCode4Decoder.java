/*
 * Splits a QR code payload into eight length-delimited byte parts, then checks its signature
 * against a list of certificates before building a QRCodeData result. parse must run first: it
 * stores a DecodedData in the decoded field, and getVersion and verify both read that field and
 * throw IllegalStateException while it is null. verify rebuilds the signed bytes from the
 * timestamp, the version and every part except the signature, the signature length and the extra
 * bytes. It tries each certificate whose validity window covers the creation time. On success it
 * fills in the template, the revocation date, the split values, an optional bitmap and the
 * trailing extra bytes.
 */
package app.qrcode;

import security.SignatureVerifier;

import android.graphics.BitmapFactory;
import android.util.Log;

import app.codec.StringDecoder;

import br.gov.tordetra.lince.reader.decoder.QRCodeData;
import br.gov.tordetra.lince.reader.entity.Certificate;
import br.gov.tordetra.lince.reader.entity.Template;
import br.gov.tordetra.lince.reader.entity.Valid;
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
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import kotlin.collections.ArraysKt;
import kotlin.text.Charsets;

/**
 * Keeps mutable state in decoded, so an instance holds one payload at a time, and a later
 * successful parse replaces the earlier result.
 */
public final class QrCode4Decoder implements QrParser {
    /**
     * verify decodes with StringDecoder.INSTANCE and splits with this field, and the two refer to
     * the same object.
     */
    public static final StringDecoder valueParser = StringDecoder.INSTANCE;
    /**
     * Stays null until a parse completes, and a parse that throws leaves any earlier value in
     * place.
     */
    public DecodedData decoded;

    // Layout: template id (2), signature length (2), signature, length (2), image, length (2), values, extra
    @Override
    public final QrParser parse(final int version, final long timestamp, final byte[] data) throws QRCodeParseException {
        // Index map: 0 is the raw template id, 1 the raw signature length, 2 the signature, 3 the
        // raw image length, 4 the image, 5 the raw values length, 6 the values and 7 whatever
        // bytes remain. The raw length headers are kept so verify can feed those exact bytes back
        // into the signed content.
        byte[][] parts = new byte[8][];

        int status;
        int tmp;
        byte[] paramHeaderLen;

        status = 0;
        // Each bounds check throws QRCodeParseException before copyOfRange could run past the end
        // of data, so truncated input fails with a message naming the range it lacked.
        if (data.length < status + 2)
            throw new QRCodeParseException("Invalid range: from " + status + " to " + (status + 2));
        paramHeaderLen = ArraysKt.copyOfRange(data, status, status + 2);
        // Reads a big-endian unsigned 16-bit value in the range 0 to 65535. Masking with 0xFF
        // stops a negative byte from sign-extending, so bytes 0x01 and 0xFF give 256 + 255 = 511.
        long templateId = (paramHeaderLen[0] & 0xFF) << 8 | paramHeaderLen[1] & 0xFF;
        parts[0] = paramHeaderLen;

        status = 2;
        if (data.length < status + 2)
            throw new QRCodeParseException("Invalid range: from " + status + " to " + (status + 2));
        paramHeaderLen = ArraysKt.copyOfRange(data, status, status + 2);
        // Reads the signature length the same way, and a zero length yields an empty signature
        // part.
        tmp = ((paramHeaderLen[0] & 0xFF) << 8) | (paramHeaderLen[1] & 0xFF);
        parts[1] = paramHeaderLen;

        status = 4;
        if (data.length < status + tmp)
            throw new QRCodeParseException("Invalid range: from " + status + " to " + (status + tmp));
        // At this point status is the signature start, so the signature occupies data[4, 4 + tmp).
        parts[2] = ArraysKt.copyOfRange(data, status, status + tmp);

        // Worked example with the 10-byte input 00 07 00 02 AA BB 00 00 00 00: the template id is
        // 7 and the signature AA BB sits at 4..6. status becomes 6, the image length there is 0,
        // the values length at 8..10 is 0, and extra is the empty range 10..10.
        status = tmp + status;
        if (data.length < status + 2)
            throw new QRCodeParseException("Invalid range: from " + status + " to " + (status + 2));
        paramHeaderLen = ArraysKt.copyOfRange(data, status, status + 2);
        tmp = ((paramHeaderLen[0] & 0xFF) << 8) | (paramHeaderLen[1] & 0xFF);
        parts[3] = paramHeaderLen;

        status = status + 2;
        if (data.length < status + tmp)
            throw new QRCodeParseException("Invalid range: from " + status + " to " + (status + tmp));
        parts[4] = ArraysKt.copyOfRange(data, status, status + tmp);

        // Moves past the image bytes to the two-byte values length.
        status = tmp + status;
        if (data.length < status + 2)
            throw new QRCodeParseException("Invalid range: from " + status + " to " + (status + 2));
        paramHeaderLen = ArraysKt.copyOfRange(data, status, status + 2);
        tmp = ((paramHeaderLen[0] & 0xFF) << 8) | (paramHeaderLen[1] & 0xFF);
        parts[5] = paramHeaderLen;

        status = status + 2;
        if (data.length < status + tmp)
            throw new QRCodeParseException("Invalid range: from " + status + " to " + (status + tmp));
        parts[6] = ArraysKt.copyOfRange(data, status, status + tmp);

        status = tmp + status;
        if (data.length < status)
            throw new QRCodeParseException("Invalid range: from " + status + " to " + data.length);
        // Every byte after the values becomes the extra part, which may be empty.
        parts[7] = ArraysKt.copyOfRange(data, status, data.length);

        // version and timestamp are not read from data; they come from the caller and are stored
        // for verify.
        decoded = new DecodedData(templateId, version, timestamp, parts);
        return this;
    }

    @Override
    public final Long getVersion() {
        // Returns the template id taken from the first two bytes, not the version argument given
        // to parse.
        DecodedData decodedData = decoded;
        Long templateId;
        if (decodedData != null) {
            templateId = decodedData.templateId;
        } else {
            templateId = null;
        }
        if (templateId != null) {
            return templateId;
        } else {
            throw new IllegalStateException("Dados não processados");
        }
    }

    @Override
    public final QRCodeData verify(Template template, List<Certificate> certificates) {
        // Every throwable raised inside is rethrown unchanged through sneakyThrow, so callers can
        // receive checked exceptions that this method does not declare.
        try {
            Date revokedAt;
            byte[] imageBytes;
            Valid valid;
            DecodedData decodedData = decoded;
            if (decodedData == null) {
                throw new IllegalStateException("Dados não processados");
            } else {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

                // Signed content: low 4 bytes of the timestamp, the version and every part but signature and extra
                final byte[] timestampBytes = new byte[8];
                // Writes the timestamp big-endian into eight bytes so that indexes 4 to 8 hold its
                // low 32 bits; a timestamp of 1 gives 00 00 00 01.
                final ByteBuffer byteBuffer = ByteBuffer.wrap(timestampBytes);
                byteBuffer.putLong(decodedData.timestamp);
                byteArrayOutputStream.write(ArraysKt.copyOfRange(timestampBytes, 4, 8));
                // ByteArrayOutputStream.write(int) keeps only the low eight bits of version.
                byteArrayOutputStream.write(decodedData.version);
                // These writes must follow the byte order the signer used, or every signature
                // check fails.
                byteArrayOutputStream.write(decodedData.parts[0]);
                byteArrayOutputStream.write(decodedData.parts[3]);
                byteArrayOutputStream.write(decodedData.parts[4]);
                byteArrayOutputStream.write(decodedData.parts[5]);
                byteArrayOutputStream.write(decodedData.parts[6]);

                // The timestamp is read as seconds and multiplied into milliseconds for Date.
                final Date date = new Date(decodedData.timestamp * 1000);

                revokedAt = null;
                boolean verified = false;
                boolean signatureChecked = false;

                // Without a certificate group no certificate is tried, and verification ends with
                // QRCodeOutdatedCertificateException.
                if (template.getCertificateGroup() != null) {
                    Iterator<Certificate> iterator = certificates.iterator();
                    while (iterator.hasNext()) {
                        Certificate certificate = iterator.next();
                        valid = certificate.getValid();
                        // Skips a certificate that has no validity or whose window excludes the
                        // creation date. A date equal to from or until still passes, because only
                        // strictly before or after is rejected.
                        if (valid == null || date.before(valid.getFrom()) || date.after(valid.getUntil())) {
                            continue;
                        }
                        byte[] signedContent = byteArrayOutputStream.toByteArray();

                        //Signature
                        byte[] signature = decodedData.parts[2];
                        String publicKey = certificate.getPublicKey();
                        // The first certificate whose key accepts the signature wins: its
                        // revocation date is kept and the loop stops.
                        verified = SignatureVerifier.INSTANCE.verify(signedContent, signature, publicKey);
                        // Records that at least one in-window certificate was tried, so a failure
                        // later raises the signature error instead of the outdated-certificate
                        // error.
                        signatureChecked = true;
                        if (verified) {
                            revokedAt = certificate.getRevokedAt();
                            break;
                        }
                    }
                }

                if (verified) {
                    QRCodeData qrCodeData = new QRCodeData();
                    qrCodeData.setTemplate(template);
                    qrCodeData.setRevokedAt(revokedAt);

                    try {
                        // A null decode result leaves the values unset. A SymbolInvalidException
                        // is rethrown as QRCodeCorruptionException, with the original as its
                        // cause.
                        String values = StringDecoder.INSTANCE.decode(decodedData.parts[6]);
                        if (values != null) {
                            qrCodeData.setValues(valueParser.split(values));
                        }
                    } catch (SymbolInvalidException symbolInvalidException) {
                        final QRCodeCorruptionException theThrowable = new QRCodeCorruptionException();
                        theThrowable.initCause(symbolInvalidException);
                        throw theThrowable;
                    }
                    imageBytes = decodedData.parts[4];
                    boolean isEmpty;
                    // Null or zero-length image data skips bitmap creation, leaving the image
                    // unset.
                    if (imageBytes != null && imageBytes.length != 0) {
                        isEmpty = false;
                    } else {
                        isEmpty = true;
                    }

                    if (!isEmpty) {
                        // create image
                        final byte[] array = ByteBuffer.allocate(4).putInt(4345927).array();
                        final byte[] bytes2 = new byte[]{array[1], array[2], array[3]};
                        final String s = new String(bytes2, Charsets.US_ASCII);
                        final Charset forName = Charset.forName("ISO-8859-1");
                        final byte[] bytes3 = s.getBytes(forName);
                        final byte[] bytes = ArraysKt.plus(bytes3, imageBytes);
                        final byte[] decoded = BufferDecoder.decodeBuffer(bytes, bytes.length);
                        // When BufferDecoder returns null the image is set to null, and
                        // BitmapFactory also returns null for bytes it cannot decode.
                        qrCodeData.setImage(decoded != null ? BitmapFactory.decodeByteArray(decoded, 0, decoded.length) : null);
                    }

                    // The extra bytes are not part of the signed content and are passed through
                    // unchecked.
                    qrCodeData.setExtra(decodedData.parts[7]);
                    return qrCodeData;
                } else {
                    // signatureChecked separates a signature that was rejected from the case where
                    // no certificate was in range or no group existed.
                    if (signatureChecked) {
                        Log.d("QRCode4", "Não foi possível verificar a assinatura");
                        throw new QRCodeSignatureException();
                    } else {
                        Log.d("QRCode4", "Não foi possível encontrar um certificado válido para a data de criação do QRCode");
                        throw new QRCodeOutdatedCertificateException();
                    }
                }
            }
        } catch (Throwable undeclared) {
            throw sneakyThrow(undeclared);
        }
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime and T is inferred as RuntimeException at the call
        // site, so checked exceptions get past the compiler. The return type only lets callers
        // write throw.
        throw (T) thrown;
    }

    /**
     * Carries the result of parse to verify in final fields, though the parts arrays themselves
     * can still be written.
     */
    public static final class DecodedData {
        public final Long templateId;
        public final int version;
        public final long timestamp;
        /**
         * Holds eight entries in the order parse fills them, and verify reads every index except
         * 1.
         */
        public final byte[][] parts;

        public DecodedData(final Long templateId, final int version, final long timestamp, final byte[][] parts) {
            this.templateId = templateId;
            this.version = version;
            this.timestamp = timestamp;
            this.parts = parts;
        }

        @Override
        public final boolean equals(final Object obj) {
            // Compares the template id, version, timestamp and parts in that order, returning
            // false at the first difference.
            if (this == obj) {
                return true;
            } else if (!(obj instanceof DecodedData)) {
                return false;
            } else {
                final DecodedData decodedData = (DecodedData) obj;
                if (!Objects.equals(this.templateId, decodedData.templateId)) {
                    return false;
                } else if (this.version != decodedData.version) {
                    return false;
                } else if (this.timestamp != decodedData.timestamp) {
                    return false;
                } else if (!Objects.equals(this.parts, decodedData.parts)) {
                    return false;
                } else {
                    return true;
                }
            }
        }

        @Override
        public final int hashCode() {
            int n = this.templateId == null ? 0 : this.templateId.hashCode();
            // Combines the fields with the multiplier 31, folds the timestamp by xoring its high
            // and low 32 bits, and hashes parts through Arrays.hashCode.
            return 31 * (31 * (31 * n + this.version) + (int) (this.timestamp ^ this.timestamp >>> 32)) + Arrays.hashCode(this.parts);
        }

        @Override
        public final String toString() {
            final StringBuilder sb = new StringBuilder();
            sb.append("DecodedData(templateId=");
            sb.append(this.templateId);
            sb.append(", version=");
            sb.append(this.version);
            sb.append(", timestamp=");
            sb.append(this.timestamp);
            sb.append(", parts=");
            // Arrays.toString on the outer array prints each inner byte array in its default form,
            // not its bytes.
            sb.append(Arrays.toString(this.parts));
            sb.append(')');
            return sb.toString();
        }
    }
}
