/*
 * Uses the same layout as the (392) encoder but is tagged (393n), and inserts a three-digit code
 * from the 10 bits at 50 before the text read from bit 60.
 */
package app.gs1;

public final class PriceWithCurrencyEncoder extends BaseGtinEncoder {
    public PriceWithCurrencyEncoder(x7.a_2 bitSource) {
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
        sb.append("(393");
        sb.append(readBits);
        sb.append(')');
        int currency = this.bitReader.readBits(50, 10);
        // 986 is written as is, 76 as 076 and 5 as 005.
        if (currency / 100 == 0) {
            sb.append('0');
        }
        if (currency / 10 == 0) {
            sb.append('0');
        }
        return sb.append(currency).append(this.bitReader.readCharToken(60, null).newString).toString();
    }
}
