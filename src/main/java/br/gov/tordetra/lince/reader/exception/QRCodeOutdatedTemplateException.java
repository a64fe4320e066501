/*
 * Final QRCodeException subtype that carries nothing beyond what its superclass stores. The four
 * constructors pass their arguments on unchanged, and @Keep preserves the class name through code
 * shrinking.
 */
package br.gov.tordetra.lince.reader.exception;

import androidx.annotation.Keep;

@Keep
public final class QRCodeOutdatedTemplateException extends QRCodeException {
    public QRCodeOutdatedTemplateException() {
    }

    public QRCodeOutdatedTemplateException(String string) {
        super(string);
    }

    public QRCodeOutdatedTemplateException(String string, Throwable throwable) {
        super(string, throwable);
    }

    public QRCodeOutdatedTemplateException(Throwable throwable) {
        super(throwable);
    }
}
