/*
 * Needs bits.b of at least 48. It writes (01) with a GTIN from bit 8, then (392n) with n taken
 * from the 2 bits at 48, then the text readCharToken yields from bit 50.
 */
package app.gs1;

public final class PriceEncoder extends BaseGtinEncoder {
    public PriceEncoder(x7.a_2 bitSource) {
        super(bitSource);
    }

    @Override
    public final String build() throws q7.d_2, q7.h_2 {
        if (this.bits.b < 48) {
            throw q7.h_2.c;
        }
        StringBuilder sb = new StringBuilder();
        appendGtinHeader(sb, 8);
        int readBits = this.bitReader.readBits(48, 2);
        return sb.append("(392").append(readBits).append(')').append(this.bitReader.readCharToken(50, null).newString).toString();
    }
}
