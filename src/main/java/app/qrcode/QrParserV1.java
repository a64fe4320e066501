/*
 * Parses and verifies version 1 QR code payloads, which arrive as ISO-8859-1 text: a
 * hyphen-separated data part and a Base91 signature, split by a backslash. parse must run first.
 * It decodes the parts, rebuilds the signed message from the timestamp, type and decoded contents,
 * and stores everything in data. getVersion and verify throw IllegalStateException while data is
 * null. verify then looks for a certificate valid at the QR code's creation time whose key accepts
 * the signature, and only on success turns the fields and image into a QRCodeData.
 */
package app.qrcode;

import security.SignatureVerifier;

import app.codec.Base91Codec;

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
import br.gov.tordetra.lince.reader.util.BufferDecoder;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Parser para a versão 1 dos dados do QRCode.
 */
public final class QrParserV1 implements QrParser {

    /**
     * Holds the result of the last successful parse; parse clears it first, so after a failed
     * parse it stays null.
     */
    public ParsedData data = null;

    @Override
    public final Long getVersion() {
        if (this.data == null) {
            throw new IllegalStateException("Dados não processados");
        }

        return this.data.version;
    }

    @Override
    public final QRCodeData verify(Template template, List<Certificate> certificates) throws QRCodeCorruptionException, QRCodeOutdatedCertificateException, QRCodeSignatureException {
        if (this.data == null) {
            throw new IllegalStateException("Dados não processados");
        }

        // valida assinatura
        boolean signatureVerified = false;
        boolean validAnyCertificate = false;
        Date revokedAt = null;
        // With no certificate group on the template no certificate is tried, which ends in
        // QRCodeOutdatedCertificateException.
        if (template.getCertificateGroup() != null) {
            for (Certificate certificate : certificates) {
                // The timestamp is in seconds, so it is scaled to milliseconds for Date; a
                // creation time equal to either bound of the validity window still counts as
                // inside it.
                Date createdAt = new Date(this.data.timestamp * 1000);
                if (createdAt.before(certificate.getValid().getFrom()) || createdAt.after(certificate.getValid().getUntil())) {
                    continue;
                }
                validAnyCertificate = true;
                // The first certificate in list order whose key verifies the signature wins; its
                // revocation date is passed on rather than rejected here, so the caller decides
                // what a revoked certificate means.
                signatureVerified = SignatureVerifier.INSTANCE.verify(this.data.message, this.data.signature, certificate.getPublicKey());
                if (signatureVerified) {
                    revokedAt = certificate.getRevokedAt();
                    break;
                }
            }
        }

        if (signatureVerified) {
            // popula o QRCodeData
            final QRCodeData qrCodeData = new QRCodeData();
            qrCodeData.setTemplate(template);
            qrCodeData.setRevokedAt(revokedAt);

            // captura os campos
            try {
                if (this.data.fields != null) {
                    // Limit -1 keeps empty values, including trailing ones: "a¬¬b¬" gives the four
                    // values "a", "", "b" and "".
                    final List<String> values = Arrays.asList(this.data.fields.split("\u00ac", -1));
                    qrCodeData.setValues(values);
                } else {
                    qrCodeData.setValues(null);
                }
            } catch (Throwable e) {
                Log.d("QRCode1", "Não foi possível extrair os campos do template", e);
                throw new QRCodeCorruptionException(e);
            }

            // captura a imagem
            try {
                Bitmap image = null;
                if (this.data.image != null) {
                    // A null result from the decoder, or bytes BitmapFactory cannot decode, leave
                    // the image null instead of failing.
                    final byte[] decodedImage = BufferDecoder.decodeBuffer(this.data.image, this.data.image.length);
                    if (decodedImage != null) {
                        image = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
                    }
                }
                qrCodeData.setImage(image);
            } catch (Throwable e) {
                Log.d("QRCode1", "Não foi possível extrair os campos do template", e);
                throw new QRCodeCorruptionException(e);
            }

            // retorna QrCodeData
            return qrCodeData;
        } if (validAnyCertificate) {
            Log.d("QRCode1", "Não foi possível verificar a assinatura");
            throw new QRCodeSignatureException();
        } else {
            Log.d("QRCode1", "Não foi possível encontrar um certificado válido para a data de criação do QRCode");
            throw new QRCodeOutdatedCertificateException();
        }
    }

    @Override
    public final QrParser parse(int type, long timestamp, byte[] imported) throws QRCodeCorruptionException, QRCodeParseException {
        // destrói estado anterior
        this.data = null;

        // recupera buffer
        String buffer;
        try {
            buffer = new String(imported, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            throw new QRCodeParseException();
        }

        // The regex matches a single backslash; anything but exactly one separator, such as a
        // payload with none or two, is rejected.
        final String[] parts = buffer.split("\\\\");
        if (parts.length != 2) {
            Log.d("QRCode1", "Não foi possível separar assinatura de dados");
            throw new QRCodeParseException();
        }

        // captura assinatura
        byte[] signature;
        try {
            signature = Base91Codec.decodeBase91(parts[1].getBytes("ISO-8859-1"));
        } catch (UnsupportedEncodingException e) {
            Log.d("QRCode1", "Não foi possível decodificar a assinatura", e);
            throw new QRCodeCorruptionException(e);
        }

        // captura mensagem
        long version;
        String fields = null;
        byte[] image = null;

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        final StringBuilder str = new StringBuilder();
        // The signed message starts with the timestamp as hex padded to eight digits and the type
        // as hex padded to two, e.g. timestamp 0x1a2b3c and type 5 give "001a2b3c05"; longer
        // values are appended unpadded.
        final String time = Long.toHexString(timestamp);
        for (int i = 0; i < 8 - time.length(); i++) {
            str.append('0');
        }
        str.append(time);

        final String codeType = Integer.toHexString(type);
        for (int i = 0; i < 2 - codeType.length(); i++) {
            str.append('0');
        }
        str.append(codeType);

        // Limit -1 keeps empty parts, so "1f--" still yields three parts, with no fields and no
        // image.
        final String[] dataParts = parts[0].split("-", -1);
        if (dataParts.length != 3) {
            throw new QRCodeParseException();
        }

        try {
            // The version is hexadecimal text, e.g. "1f" becomes 31.
            version = Long.decode("0x" + dataParts[0]);
        } catch (Throwable e) {
            Log.d("QRCode1", "Não foi possível extrair a versão do template", e);
            throw new QRCodeCorruptionException(e);
        }

        // The message continues with the version text, "-", the decoded fields text and another
        // "-", following the layout of the data part but with the fields already Base91-decoded.
        str.append(dataParts[0]).append("-");
        try {
            if ((dataParts[1] != null) && !dataParts[1].isEmpty()) {
                fields = new String(Base91Codec.decodeBase91(dataParts[1].getBytes("ISO-8859-1")), "ISO-8859-1");
                str.append(fields);
            }
            str.append("-");
            baos.write(str.toString().getBytes("ISO-8859-1"));
        } catch (Throwable e) {
            Log.d("QRCode1", "Não foi possível extrair os campos do template", e);
            throw new QRCodeCorruptionException(e);
        }

        try {
            if ((dataParts[2] != null) && !dataParts[2].isEmpty()) {
                // Decoded image bytes end the message; an empty image part leaves image null and
                // adds nothing after the last "-".
                image = Base91Codec.decodeBase91(dataParts[2].getBytes("ISO-8859-1"));
                baos.write(image);
            }
        } catch (Throwable e) {
            Log.d("QRCode1", "Não foi possível extrair os campos do template", e);
            throw new QRCodeCorruptionException(e);
        }

        this.data = new ParsedData(
                version,
                timestamp,
                baos.toByteArray(),
                signature,
                fields,
                image
        );

        return this;
    }

    /**
     * Immutable holder of one parse result; message is the exact byte sequence the signature is
     * checked against.
     */
    public static final class ParsedData {
        public final Long version;
        public final long timestamp;
        public final byte[] message;
        public final byte[] signature;
        public final String fields;
        public final byte[] image;

        public ParsedData(Long version, long timestamp, byte[] message, byte[] signature, String fields, byte[] image) {
            this.version = version;
            this.timestamp = timestamp;
            this.message = message;
            this.signature = signature;
            this.fields = fields;
            this.image = image;
        }
    }
}
