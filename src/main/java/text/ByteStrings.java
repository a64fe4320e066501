package text;

import java.nio.charset.StandardCharsets;

public final class ByteStrings {

    private ByteStrings() {
    }

    /** Each byte becomes the char of the same code (ISO-8859-1). */
    public static String fromBytes(byte[] bytes) {
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }
}
