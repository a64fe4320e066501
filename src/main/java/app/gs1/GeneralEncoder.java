/*
 * Leaves all decoding to BitReader.readRemaining, started at 5 on an empty builder, so no fixed
 * fields come before it.
 */
package app.gs1;

public final class GeneralEncoder extends BitStreamEncoder {
    public GeneralEncoder(x7.a_2 bitSource) {
        super(bitSource);
    }

    @Override
    public final String build() throws q7.d_2, q7.h_2 {
        return this.bitReader.readRemaining(new StringBuilder(), 5);
    }
}
