/*
 * Singleton ProtoEncoder for ProtoMessageI9. Its static initializer creates field annotations
 * numbered 1 and 2 with IntEncoding.DEFAULT: the first goes into a single-entry map keyed by its
 * annotation type, and the second is handed, with a still-empty map, to a helper.
 */
package app.wire;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import encoding.ProtoEncoder;
import encoding.ProtoValueWriter;

public final class ProtoEncoderI9
    implements ProtoEncoder
{
    public static final ProtoEncoderI9 INSTANCE;

    @Override
    public final void encode(Object object, Object context) {
        // The casts fix the accepted message and writer types; anything else fails with
        // ClassCastException.
        ProtoMessageI9 protoMessageI9 = (ProtoMessageI9) object;
        ProtoValueWriter protoValueWriter = (ProtoValueWriter) context;
        throw null;
    }

    static 
    {
        IntEncoding intEncoding = IntEncoding.DEFAULT;
        INSTANCE = new ProtoEncoderI9();
        Annotation annotation1 = new ProtoAnnotationImpl(1, intEncoding);
        Map properties1 = new HashMap<>();
        properties1.put(annotation1.annotationType(), annotation1);
        Collections.unmodifiableMap(new HashMap<>(properties1));
        ProtoAnnotationImpl annotation2 = new ProtoAnnotationImpl(2, intEncoding);
        HashMap properties2 = new HashMap<>();
        android.support.v4.media.d_2.g(annotation2, properties2, annotation2, properties2);
    }
}
