/*
 * Singleton ProtoEncoder for ProtoMessageAb. Its static initializer creates field annotations
 * numbered 1 to 6, all using IntEncoding.DEFAULT. Numbers 1 to 5 each go into a single-entry map
 * keyed by the annotation's type, while number 6 is built with concrete types and handed, with its
 * still-empty map, to a helper.
 */
package app.wire;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import encoding.ProtoEncoder;
import encoding.ProtoValueWriter;

public final class ProtoEncoderAb
    implements ProtoEncoder
{
    /**
     * Shared instance, created once in the static block.
     */
    public static final ProtoEncoderAb INSTANCE;

    @Override
    public final void encode(Object object, Object context) {
        // Both casts fix the accepted types; any other message or writer fails with
        // ClassCastException.
        ProtoMessageAb protoMessageAb = (ProtoMessageAb) object;
        ProtoValueWriter protoValueWriter = (ProtoValueWriter) context;
        throw null;
    }

    static
    {
        IntEncoding intEncoding = IntEncoding.DEFAULT;
        INSTANCE = new ProtoEncoderAb();
        // The first argument rises by one per field; ProtoWriter reads the tag and intEncoding of
        // a ProtoAnnotationImpl when it writes tags and integers.
        Annotation annotation1 = new ProtoAnnotationImpl(1, intEncoding);
        Map properties1 = new HashMap<>();
        properties1.put(annotation1.annotationType(), annotation1);
        Collections.unmodifiableMap(new HashMap<>(properties1));
        Annotation annotation2 = new ProtoAnnotationImpl(2, intEncoding);
        Map properties2 = new HashMap<>();
        properties2.put(annotation2.annotationType(), annotation2);
        Collections.unmodifiableMap(new HashMap<>(properties2));
        Annotation annotation3 = new ProtoAnnotationImpl(3, intEncoding);
        Map properties3 = new HashMap<>();
        properties3.put(annotation3.annotationType(), annotation3);
        Collections.unmodifiableMap(new HashMap<>(properties3));
        Annotation annotation4 = new ProtoAnnotationImpl(4, intEncoding);
        Map properties4 = new HashMap<>();
        properties4.put(annotation4.annotationType(), annotation4);
        Collections.unmodifiableMap(new HashMap<>(properties4));
        Annotation annotation5 = new ProtoAnnotationImpl(5, intEncoding);
        Map properties5 = new HashMap<>();
        properties5.put(annotation5.annotationType(), annotation5);
        Collections.unmodifiableMap(new HashMap<>(properties5));
        ProtoAnnotationImpl annotation6 = new ProtoAnnotationImpl(6, intEncoding);
        HashMap properties6 = new HashMap<>();
        android.support.v4.media.d_2.g(annotation6, properties6, annotation6, properties6);
    }
}
