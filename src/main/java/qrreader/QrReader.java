package qrreader;

import app.qrcode.DniQrCodeDecoder;
import app.qrcode.QrCode4Decoder;
import app.qrcode.QrCode5Decoder;
import app.qrcode.QrCodeDecoder;
import app.qrcode.QrParser;
import app.qrcode.QrParserV1;
import app.qrcode.QrParserV2;

import br.gov.tordetra.lince.reader.exception.QRCodeException;
import br.gov.tordetra.lince.reader.exception.QRCodeMetadataException;
import br.gov.tordetra.lince.reader.exception.QRCodeOutdatedTemplateException;

import java.util.Arrays;
import java.util.Date;

/**
 * Reads the header of a scanned QR code and hands the rest to the parser of its type. The header is
 * text: the creation time in seconds as 8 hex digits, then the type as 2 hex digits.
 */
public final class QrReader {

    private QrReader() {
    }

    public static ParseResult decode(byte[] bytes) throws QRCodeException {
        if (bytes == null || bytes.length < 10) {
            throw new QRCodeMetadataException();
        }
        long header = 0;
        for (int i = 0; i < 10; i++) {
            int digit = Character.digit((char) (bytes[i] & 0xFF), 16);
            if (digit < 0) {
                throw new QRCodeMetadataException();
            }
            header = header << 4 | digit;
        }
        long timestamp = header >> 8;
        int type = (int) (header & 0xFF);
        QrParser parser;
        switch (type) {
            case 1: parser = new QrParserV1(); break;
            case 2: parser = new QrParserV2(); break;
            case 3: parser = new DniQrCodeDecoder(); break;
            case 4: parser = new QrCode4Decoder(); break;
            case 5: parser = new QrCode5Decoder(); break;
            case 6: parser = new QrCodeDecoder(); break;
            default:
                if (type > 6) {
                    throw new QRCodeOutdatedTemplateException();
                }
                throw new QRCodeMetadataException();
        }
        parser.parse(type, timestamp, Arrays.copyOfRange(bytes, 10, bytes.length));
        return new ParseResult(true, parser, new Date(timestamp * 1000));
    }

    /** A parsed QR code: its parser, ready for getVersion and verify, and its creation time. */
    public static final class ParseResult {
        public final boolean valid;
        public final QrParser parser;
        public final Date createdAt;

        public ParseResult(boolean valid, QrParser parser, Date createdAt) {
            this.valid = valid;
            this.parser = parser;
            this.createdAt = createdAt;
        }
    }
}
