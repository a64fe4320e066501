/*
 * Base of the GS1 encoders: it stores the bit source with a BitReader over it, and subclasses
 * produce the text in build().
 */
package app.gs1;

public abstract class BitStreamEncoder {
    public final x7.a_2 bits;
    public final BitReader bitReader;

    public abstract String build() throws q7.d_2, q7.h_2;

    public BitStreamEncoder(x7.a_2 bitSource) {
        this.bits = bitSource;
        this.bitReader = new BitReader(bitSource);
    }
}
