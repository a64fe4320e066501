/*
 * Distinct QRCodeException type for catch blocks to match on. Every constructor delegates to the
 * matching superclass constructor, and the class cannot be extended.
 */
package br.gov.tordetra.lince.reader.exception;

import androidx.annotation.Keep;

@Keep
public final class QRCodeParseException extends QRCodeException {
    public QRCodeParseException() {
    }

    public QRCodeParseException(String string) {
        super(string);
    }

    public QRCodeParseException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public QRCodeParseException(Throwable throwable) {
        super(throwable);
    }
}
