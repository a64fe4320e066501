/*
 * Writes twelve GTIN digits from four 10-bit readings, then a mod-10 check digit computed over
 * them and the one digit written just before them.
 */
package app.gs1;

public abstract class BaseGtinEncoder extends BitStreamEncoder {
    public BaseGtinEncoder(x7.a_2 bitSource) {
        super(bitSource);
    }

    public final void appendCheckDigit(StringBuilder sb, int offset, int start) {
        for (int block = 0; block < 4; block++) {
            int readBits = this.bitReader.readBits((block * 10) + offset, 10);
            // Each block is padded to three digits, so 7 becomes 007 and 42 becomes 042.
            if (readBits / 100 == 0) {
                sb.append('0');
            }
            if (readBits / 10 == 0) {
                sb.append('0');
            }
            sb.append(readBits);
        }
        // Check digit over the 13 digits, even positions weighted by 3
        int sum = 0;
        for (int i = 0; i < 13; i++) {
            int digit = sb.charAt(i + start) - '0';
            if ((i & 1) == 0) {
                digit *= 3;
            }
            sum += digit;
        }
        // Example: 9 followed by twelve zeros sums to 27, giving 10 - 7 = 3; a sum ending in 0
        // gives 10, which is written as 0.
        int checkDigit = 10 - sum % 10;
        sb.append(checkDigit != 10 ? checkDigit : 0);
    }

    public final void appendGtinHeader(StringBuilder sb, int offset) {
        sb.append("(01)");
        // length marks the 9 appended next as the first of the 13 summed digits.
        int length = sb.length();
        sb.append('9');
        appendCheckDigit(sb, offset, length);
    }
}
