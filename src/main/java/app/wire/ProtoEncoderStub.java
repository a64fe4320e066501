/*
 * Singleton ProtoEncoder for ProtoMessageA. The static initializer creates one field annotation
 * for each number from 1 to 12, all sharing IntEncoding.DEFAULT. Numbers 1 to 11 each go into
 * their own single-entry map keyed by annotation type. Number 12 is built with concrete types and
 * handed, with its still-empty map, to a helper instead.
 */
package app.wire;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import encoding.ProtoEncoder;
import encoding.ProtoValueWriter;

public final class ProtoEncoderStub
    implements ProtoEncoder
{
    /**
     * Created once in the static block, before any annotation is built.
     */
    public static final ProtoEncoderStub INSTANCE;

    @Override
    public final void encode(Object object, Object context) {
        // Casting fixes the accepted types: any other message or writer fails with
        // ClassCastException.
        ProtoMessageA message = (ProtoMessageA) object;
        ProtoValueWriter writer = (ProtoValueWriter) context;
        throw null;
    }

    static
    {
        // One encoding value is reused for every field below.
        IntEncoding intEncoding = IntEncoding.DEFAULT;
        INSTANCE = new ProtoEncoderStub();
        // Numbers rise by one per step with no gaps; ProtoWriter reads a ProtoAnnotationImpl's tag
        // and intEncoding when it writes tags and integers.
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
        Annotation annotation6 = new ProtoAnnotationImpl(6, intEncoding);
        Map properties6 = new HashMap<>();
        properties6.put(annotation6.annotationType(), annotation6);
        Collections.unmodifiableMap(new HashMap<>(properties6));
        Annotation annotation7 = new ProtoAnnotationImpl(7, intEncoding);
        Map properties7 = new HashMap<>();
        properties7.put(annotation7.annotationType(), annotation7);
        Collections.unmodifiableMap(new HashMap<>(properties7));
        Annotation annotation8 = new ProtoAnnotationImpl(8, intEncoding);
        Map properties8 = new HashMap<>();
        properties8.put(annotation8.annotationType(), annotation8);
        Collections.unmodifiableMap(new HashMap<>(properties8));
        Annotation annotation9 = new ProtoAnnotationImpl(9, intEncoding);
        Map properties9 = new HashMap<>();
        properties9.put(annotation9.annotationType(), annotation9);
        Collections.unmodifiableMap(new HashMap<>(properties9));
        Annotation annotation10 = new ProtoAnnotationImpl(10, intEncoding);
        Map properties10 = new HashMap<>();
        properties10.put(annotation10.annotationType(), annotation10);
        Collections.unmodifiableMap(new HashMap<>(properties10));
        Annotation annotation11 = new ProtoAnnotationImpl(11, intEncoding);
        Map properties11 = new HashMap<>();
        properties11.put(annotation11.annotationType(), annotation11);
        Collections.unmodifiableMap(new HashMap<>(properties11));
        ProtoAnnotationImpl annotation12 = new ProtoAnnotationImpl(12, intEncoding);
        HashMap properties12 = new HashMap<>();
        android.support.v4.media.d_2.g(annotation12, properties12, annotation12, properties12);
    }
}
