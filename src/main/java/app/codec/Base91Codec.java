/*
 * Decodes Base91 text into bytes. Each pair of alphabet symbols adds 13 or 14 bits to a
 * little-endian bit queue. Whole bytes are flushed from the queue as they fill, and a leftover
 * single symbol becomes one final byte.
 */
package app.codec;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

public final class Base91Codec {

    public static final byte[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!#$%&()*+,./:;<=>?@[]^_`{|}~\"".getBytes();
    public static final int ALPHABET_LENGTH = ALPHABET.length;
    /**
     * Maps each byte value to its alphabet index, or -1 when the byte is not in the alphabet.
     */
    public static final byte[] DECODE_TABLE = new byte[256];

    static {
        Arrays.fill(DECODE_TABLE, (byte) -1);
        for (int i = 0; i < ALPHABET_LENGTH; ++i) {
            DECODE_TABLE[ALPHABET[i]] = (byte) i;
        }
    }

    public static byte[] decodeBase91(byte[] encoded) {
        // This is only the initial capacity; the stream grows if the estimate is short.
        int bufferSize = Math.round(encoded.length / 1.2297f);
        var b91 = new ByteArrayOutputStream(bufferSize);
        int queue = 0;
        var nBits = 0;
        var value = -1;
        var code = -1;
        for (var b : encoded) {
            code = DECODE_TABLE[b & 0xff];
            // Bytes outside the alphabet are skipped, so line breaks or spaces inside the input do
            // not break decoding.
            if (code != -1) {
                if (value == -1) {
                    value = code;
                } else {
                    value += code * ALPHABET_LENGTH;
                    queue |= (value << nBits);
                    // For example, codes 0 then 1 give 91, which is above 88, so the pair adds 13
                    // bits; codes 88 then 0 give 88, which adds 14 bits.
                    nBits += (value & 8191) > 88 ? 13 : 14;
                    do {
                        b91.write((byte) queue);
                        queue >>= 8;
                        nBits -= 8;
                    } while (nBits > 7);
                    value = -1;
                }
            }
        }
        // An odd symbol count leaves one unpaired value, which is merged into a final byte.
        if (value != -1) {
            b91.write((byte) (queue | (value << nBits)));
        }
        return b91.toByteArray();
    }

}
