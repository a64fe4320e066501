/*
 * Both equals and hashCode throw NullPointerException, so any equality test or hashing of an
 * instance fails.
 */
package app.wire;

public final class NullSafeValue
{
    @Override
    public final boolean equals(Object obj) {
        throw new NullPointerException();
    }

    @Override
    public final int hashCode() {
        throw new NullPointerException();
    }
}
