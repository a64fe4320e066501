/*
 * Adds no state of its own. Each constructor hands the optional message and cause to
 * QRCodeException, so handlers can tell this failure apart only by its type.
 */
package br.gov.tordetra.lince.reader.exception;

import androidx.annotation.Keep;

@Keep
public final class QRCodeMetadataException extends QRCodeException {
    public QRCodeMetadataException() {
    }

    public QRCodeMetadataException(String string) {
        super(string);
    }

    public QRCodeMetadataException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public QRCodeMetadataException(Throwable throwable) {
        super(throwable);
    }
}
