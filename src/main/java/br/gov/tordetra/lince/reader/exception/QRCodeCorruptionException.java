/*
 * Final exception type under QRCodeException, kept by @Keep from shrinking and renaming. Its four
 * constructors only forward the message and cause upward and add no fields.
 */
package br.gov.tordetra.lince.reader.exception;

import androidx.annotation.Keep;

@Keep
public final class QRCodeCorruptionException extends QRCodeException {
    public QRCodeCorruptionException() {
    }

    public QRCodeCorruptionException(String string) {
        super(string);
    }

    public QRCodeCorruptionException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public QRCodeCorruptionException(Throwable throwable) {
        super(throwable);
    }
}
