/*
 * Handles 60-bit strings only, since bits.b must equal 60: it writes (01) with a GTIN from bit 5,
 * then the subclass-formatted 15-bit field at bit 45.
 */
package app.gs1;

public abstract class FixedLengthEncoder extends BaseFieldEncoder {
    public FixedLengthEncoder(x7.a_2 bitSource) {
        super(bitSource);
    }

    @Override
    public final String build() throws q7.h_2 {
        if (this.bits.b != 60) {
            throw q7.h_2.c;
        }
        StringBuilder sb = new StringBuilder();
        appendGtinHeader(sb, 5);
        appendFixedField(sb, 45, 15);
        return sb.toString();
    }
}
