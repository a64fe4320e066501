/*
 * Parses and verifies version 2 QR code payloads. The binary layout is a two-byte version, a
 * two-byte fields length, the fields, a 256-byte signature and the remaining bytes as image. parse
 * must run before getVersion or verify, which throw IllegalStateException while data is null; it
 * slices the bytes, rebuilds the signed message and keeps the pieces in data. verify tries every
 * certificate valid at the creation time, and only when one verifies the signature builds a
 * QRCodeData with the fields split on "^" and the image decoded.
 */
package app.qrcode;

import security.SignatureVerifier;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import br.gov.tordetra.lince.reader.decoder.QRCodeData;
import br.gov.tordetra.lince.reader.entity.Certificate;
import br.gov.tordetra.lince.reader.entity.Template;
import br.gov.tordetra.lince.reader.exception.QRCodeCorruptionException;
import br.gov.tordetra.lince.reader.exception.QRCodeOutdatedCertificateException;
import br.gov.tordetra.lince.reader.exception.QRCodeSignatureException;
import br.gov.tordetra.lince.reader.util.BufferDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import text.ByteStrings;

/**
 * Parser para a versão 2 dos dados do QRCode.
 */
public final class QrParserV2 implements QrParser {

    /**
     * Result of the last successful parse; cleared at the start of parse, so a failed parse leaves
     * it null.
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
        // Every certificate in the list is tried regardless of the template's certificate group;
        // timestamp seconds are scaled to milliseconds and the validity bounds are inclusive.
        for (Certificate certificate : certificates) {
            Date createdAt = new Date(this.data.timestamp * 1000);
            if (createdAt.before(certificate.getValid().getFrom()) || createdAt.after(certificate.getValid().getUntil())) {
                continue;
            }
            validAnyCertificate = true;
            signatureVerified = SignatureVerifier.INSTANCE.verify(this.data.message, this.data.signature, certificate.getPublicKey());
            // The first certificate whose key verifies wins and its revocation date is passed on;
            // otherwise the exception depends on whether any certificate covered the creation
            // date.
            if (signatureVerified) {
                revokedAt = certificate.getRevokedAt();
                break;
            }
        }

        if (signatureVerified) {
            // popula o QRCodeData
            final QRCodeData qrCodeData = new QRCodeData();
            qrCodeData.setTemplate(template);
            qrCodeData.setRevokedAt(revokedAt);

            try {
                if (this.data.fields != null) {
                    // "^" is escaped because split takes a regex; limit -1 keeps empty values, so
                    // "a^^b" gives "a", "" and "b".
                    final List<String> values = Arrays.asList(this.data.fields.split("\\^", -1));
                    qrCodeData.setValues(values);
                } else {
                    qrCodeData.setValues(null);
                }
            } catch (Throwable e) {
                Log.d("QRCode2", "Não foi possível extrair os campos do template", e);
                throw new QRCodeCorruptionException(e);
            }

            // captura a imagem
            try {
                Bitmap image = null;
                if (this.data.image != null) {
                    // A fixed prefix, decoded from a Base64 constant, is put in front of the
                    // stored image bytes before they go to BufferDecoder.
                    byte[] prefix = new String(Base64.decode("QlBH", Base64.DEFAULT)).getBytes("ISO-8859-1");
                    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    baos.write(prefix);
                    baos.write(this.data.image);
                    final byte[] rawImage = baos.toByteArray();
                    // A null decoder result, or bytes BitmapFactory cannot decode, leave the image
                    // null.
                    final byte[] decodedImage = BufferDecoder.decodeBuffer(rawImage, rawImage.length);
                    if (decodedImage != null) {
                        image = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
                    }
                }
                qrCodeData.setImage(image);
            } catch (Throwable e) {
                Log.d("QRCode2", "Não foi possível extrair os campos do template", e);
                throw new QRCodeCorruptionException(e);
            }

            // retorna QrCodeData
            return qrCodeData;
        } if (validAnyCertificate) {
            Log.d("QRCode2", "Não foi possível verificar a assinatura");
            throw new QRCodeSignatureException();
        } else {
            Log.d("QRCode2", "Não foi possível encontrar um certificado válido para a data de criação do QRCode");
            throw new QRCodeOutdatedCertificateException();
        }
    }

    @Override
    public final QrParser parse(int type, long timestamp, byte[] imported) throws QRCodeCorruptionException {
        // destrói estado anterior
        this.data = null;

        // captura mensagem
        Integer version = null;
        String fields = null;
        byte[] signature = null;
        byte[] image = null;

        final ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // The signed message starts with the timestamp as hex padded to eight digits and the type
        // as hex padded to two, e.g. timestamp 0x1a2b3c and type 5 give "001a2b3c05".
        final StringBuilder str = new StringBuilder();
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

        try {
            baos.write(str.toString().getBytes("ISO-8859-1"));
        } catch (IOException e) {
            Log.d("QRCode2", "Não foi possível extrair os campos do template", e);
            throw new QRCodeCorruptionException(e);
        }

        try {
            // The version is big-endian in the first two bytes. The high byte is sign-extended, so
            // the 0xFFFF mask keeps the result unsigned, e.g. 0x80, 0x01 gives 32769. An input
            // shorter than two bytes fails here as corruption.
            final int highVersion = imported[0];
            final int lowVersion = imported[1] & 0xFF;
            version = (((highVersion << 8) | lowVersion) & 0XFFFF);
            baos.write(imported, 0, 2);
        } catch (Throwable e) {
            Log.d("QRCode2", "Não foi possível extrair a versão do template", e);
            throw new QRCodeCorruptionException(e);
        }

        int index = 2;
        try {
            final int highLength = imported[index++];
            final int lowLength = imported[index++] & 0xFF;
            // Same big-endian decoding for the fields length, e.g. 0x00, 0x0a gives ten bytes of
            // fields at offsets 4 to 13.
            final int length = (((highLength << 8) | lowLength) & 0XFFFF);
            fields = ByteStrings.fromBytes(Arrays.copyOfRange(imported, index, index + length)).trim();
            // Copies 2 + length bytes from offset 2 into the message, that is the length prefix
            // followed by the fields.
            baos.write(imported, 2, 2 + length);
            index += length;
        } catch (Throwable e) {
            Log.d("QRCode2", "Não foi possível extrair o tamanho dos campos", e);
            throw new QRCodeCorruptionException(e);
        }

        // 2048 bits
        signature = Arrays.copyOfRange(imported, index, index + 256);
        index += 256;

        try {
            // Everything after the signature is the image and also the tail of the signed message;
            // with nothing left it is an empty array, not null, so verify still attempts to decode
            // it.
            image = Arrays.copyOfRange(imported, index, imported.length);
            baos.write(image);
        } catch (Throwable e) {
            Log.d("QRCode2", "Não foi possível extrair os campos do template", e);
            throw new QRCodeCorruptionException(e);
        }

        this.data = new ParsedData(
                version.longValue(),
                timestamp,
                baos.toByteArray(),
                signature,
                fields,
                image
        );

        return this;
    }

    /**
     * Immutable holder of one parse result; message is the exact byte sequence checked against the
     * signature.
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
