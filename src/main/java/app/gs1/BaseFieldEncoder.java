/*
 * appendFixedField reads a bit range and lets the subclass write the bracketed AI and pick the
 * value from that raw reading, then writes the value zero-padded.
 */
package app.gs1;

public abstract class BaseFieldEncoder extends BaseGtinEncoder {
    public abstract void appendPrefix(StringBuilder sb, int value);

    public abstract int extractValue(int value);

    public BaseFieldEncoder(x7.a_2 bitSource) {
        super(bitSource);
    }

    public final void appendFixedField(StringBuilder sb, int offset, int size) {
        int readBits = this.bitReader.readBits(offset, size);
        appendPrefix(sb, readBits);
        int extractValue = extractValue(readBits);
        // Each of the five checks adds a zero while the value is shorter than six digits: 42 gets
        // four (000042) and 0 gets five, giving six digits for values up to 999999.
        int divisor = 100000;
        for (int i = 0; i < 5; i++) {
            if (extractValue / divisor == 0) {
                sb.append('0');
            }
            divisor /= 10;
        }
        sb.append(extractValue);
    }
}
