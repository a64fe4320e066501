/*
 * Subclass of QRCodeException whose constructors mirror four shapes: none, message, message with
 * cause, and cause alone. @Keep stops shrinkers from removing or renaming it, so its name survives
 * in builds.
 */
package br.gov.tordetra.lince.reader.exception;

import androidx.annotation.Keep;

@Keep
public final class QRCodeOutdatedCertificateException extends QRCodeException {
    public QRCodeOutdatedCertificateException() {
    }

    public QRCodeOutdatedCertificateException(String string) {
        super(string);
    }

    public QRCodeOutdatedCertificateException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public QRCodeOutdatedCertificateException(Throwable throwable) {
        super(throwable);
    }
}
