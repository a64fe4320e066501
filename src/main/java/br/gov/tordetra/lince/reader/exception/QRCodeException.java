package br.gov.tordetra.lince.reader.exception;

import androidx.annotation.Keep;

/**
 * Checked base of the errors of reading a QR code; the scanner maps each subtype to a message.
 */
@Keep
public class QRCodeException extends Exception {
    public QRCodeException() {
    }

    public QRCodeException(String string) {
        super(string);
    }

    public QRCodeException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public QRCodeException(Throwable throwable) {
        super(throwable);
    }
}
