/*
 * Token holding two values; the constructor throws q7.d_2.a() if either one falls outside 0 to 10
 * inclusive.
 */
package app.gs1;

public final class PairToken extends Token {
    public final int firstValue;
    public final int secondValue;

    public PairToken(int position, int firstValue, int secondValue) throws q7.d_2 {
        super(position);
        if (firstValue < 0 || firstValue > 10 || secondValue < 0 || secondValue > 10) {
            throw q7.d_2.a();
        }
        this.firstValue = firstValue;
        this.secondValue = secondValue;
    }
}
