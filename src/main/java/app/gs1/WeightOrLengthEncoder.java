/*
 * Picks the AI from the 15-bit reading: a value under 10000 gives (3202) and is kept, otherwise
 * (3203) with 10000 subtracted, so 12345 writes (3203)002345.
 */
package app.gs1;

public final class WeightOrLengthEncoder extends FixedLengthEncoder {
    public WeightOrLengthEncoder(x7.a_2 bitSource) {
        super(bitSource);
    }

    @Override
    public final void appendPrefix(StringBuilder sb, int value) {
        sb.append(value < 10000 ? "(3202)" : "(3203)");
    }

    @Override
    public final int extractValue(int value) {
        return value < 10000 ? value : value - 10000;
    }
}
