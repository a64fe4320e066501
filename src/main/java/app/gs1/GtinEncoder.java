/*
 * Writes (01), a first digit from the 4 bits at 4 and twelve GTIN digits from bit 8 with their
 * check digit, then lets readRemaining continue at 48.
 */
package app.gs1;

public final class GtinEncoder extends BaseGtinEncoder {
    public GtinEncoder(x7.a_2 bitSource) {
        super(bitSource);
    }

    @Override
    public final String build() throws q7.d_2, q7.h_2 {
        StringBuilder sb = android.support.v4.media.d_2.d("(01)");
        int length = sb.length();
        sb.append(this.bitReader.readBits(4, 4));
        appendCheckDigit(sb, 8, length);
        return this.bitReader.readRemaining(sb, 48);
    }
}
