/*
 * Decodes an 84-bit string into (01) with a GTIN from bit 8, then a six-digit field from bits 48
 * to 67 whose AI ends with that reading's leading digit. Unless the date bits hold 38400, it then
 * adds a YYMMDD date under the AI given at construction.
 */
package app.gs1;

public final class ExpirationDateEncoder extends BaseFieldEncoder {
    public final String dateAi;
    public final String valuePrefix;

    public ExpirationDateEncoder(x7.a_2 bitSource, String valuePrefix, String dateAi) {
        super(bitSource);
        this.dateAi = dateAi;
        this.valuePrefix = valuePrefix;
    }

    /**
     * A reading of 312345 writes (valuePrefix3) here, and extractValue keeps 12345, which is later
     * written as 012345.
     */
    @Override
    public final void appendPrefix(StringBuilder sb, int value) {
        sb.append('(');
        sb.append(this.valuePrefix);
        sb.append(value / 100000);
        sb.append(')');
    }

    @Override
    public final String build() throws q7.h_2 {
        if (this.bits.b != 84) {
            throw q7.h_2.c;
        }
        StringBuilder sb = new StringBuilder();
        appendGtinHeader(sb, 8);
        appendFixedField(sb, 48, 20);
        int readBits = this.bitReader.readBits(68, 16);
        // 38400 means no date is encoded
        if (readBits != 38400) {
            sb.append('(');
            sb.append(this.dateAi);
            sb.append(')');
            // The 16 bits hold ((year * 12) + month - 1) * 32 + day: 8143 gives day 15, then 254
            // gives month 3 and year 21, written as 210315.
            int day = readBits % 32;
            readBits /= 32;
            int month = (readBits % 12) + 1;
            int year = readBits / 12;
            if (year / 10 == 0) {
                sb.append('0');
            }
            sb.append(year);
            if (month / 10 == 0) {
                sb.append('0');
            }
            sb.append(month);
            if (day / 10 == 0) {
                sb.append('0');
            }
            sb.append(day);
        }
        return sb.toString();
    }

    @Override
    public final int extractValue(int value) {
        return value % 100000;
    }
}
