/*
 * Final subclass of QRCodeException with no fields. Its constructors forward message and cause as
 * given, and @Keep keeps the class intact after minification.
 */
package br.gov.tordetra.lince.reader.exception;

import androidx.annotation.Keep;

@Keep
public final class QRCodeSignatureException extends QRCodeException {
    public QRCodeSignatureException() {
    }

    public QRCodeSignatureException(String string) {
        super(string);
    }

    public QRCodeSignatureException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public QRCodeSignatureException(Throwable throwable) {
        super(throwable);
    }
}
