/*
 * Provides an unchecked exception that carries a message, a cause, both, or neither.
 */
package app.exception;

public final class ContextException extends RuntimeException {
    public ContextException(final Throwable cause) { super(cause); }

    public ContextException() { }

    public ContextException(final String message) {
        super(message);
    }

    public ContextException(final String message, final Throwable cause) { super(message, cause); }
}
