/*
 * Labels the 15-bit field with (3103) whatever its value, and writes the reading unchanged,
 * zero-padded to six digits.
 */
package app.gs1;

public final class NetWeightEncoder extends FixedLengthEncoder {
    public NetWeightEncoder(x7.a_2 bitSource) {
        super(bitSource);
    }

    @Override
    public final void appendPrefix(StringBuilder sb, int value) {
        sb.append("(3103)");
    }

    @Override
    public final int extractValue(int value) {
        return value;
    }
}
