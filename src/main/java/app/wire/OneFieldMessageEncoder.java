/*
 * Singleton ProtoEncoder for OneFieldMessage values. INSTANCE is set at its declaration, which
 * runs before the static block, and the block builds one AnnotationInstance for tag 1 with
 * DefaultSetting.DEFAULT.
 */
package app.wire;

import java.util.HashMap;

public final class OneFieldMessageEncoder implements encoders.ProtoEncoder {
    public static final OneFieldMessageEncoder INSTANCE = new OneFieldMessageEncoder();
    // Builds the field annotation for tag 1.
    static {
        DefaultSetting defaultSetting = DefaultSetting.DEFAULT;
        AnnotationInstance annotation = new AnnotationInstance(1, defaultSetting);
        HashMap map = new HashMap<>();
        android.support.v4.media.d_2.g(annotation, map, annotation, map);
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // A non-null argument of another type fails here with ClassCastException.
        OneFieldMessage message = (OneFieldMessage) obj;
        encoders.ProtoValueWriter protoValueWriter = (encoders.ProtoValueWriter) obj2;
        // Always fails with a NullPointerException.
        throw null;
    }
}
