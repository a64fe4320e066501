/*
 * Singleton ProtoEncoder for SixFieldRecord values. Class initialization creates INSTANCE first
 * and then builds one AnnotationInstance per tag, from 1 to 6, each with DefaultSetting.DEFAULT.
 * Each annotation is placed in its own map keyed by its annotation type. encode gets the record
 * and a ProtoValueWriter as plain Objects and casts both to their real types.
 */
package app.wire;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class SixFieldRecordEncoder implements encoders.ProtoEncoder {
    public static final SixFieldRecordEncoder INSTANCE;
    // Builds the field annotations for tags 1 to 6.
    static {
        DefaultSetting defaultSetting = DefaultSetting.DEFAULT;
        // INSTANCE is set inside the static block, before the annotations are built.
        INSTANCE = new SixFieldRecordEncoder();
        Annotation annotation = new AnnotationInstance(1, defaultSetting);
        Map map = new HashMap<>();
        // annotationType() as the key allows only one entry per annotation interface.
        map.put(annotation.annotationType(), annotation);
        Collections.unmodifiableMap(new HashMap<>(map));
        Annotation annotation2 = new AnnotationInstance(2, defaultSetting);
        Map map2 = new HashMap<>();
        map2.put(annotation2.annotationType(), annotation2);
        Collections.unmodifiableMap(new HashMap<>(map2));
        Annotation annotation3 = new AnnotationInstance(3, defaultSetting);
        Map map3 = new HashMap<>();
        map3.put(annotation3.annotationType(), annotation3);
        Collections.unmodifiableMap(new HashMap<>(map3));
        Annotation annotation4 = new AnnotationInstance(4, defaultSetting);
        Map map4 = new HashMap<>();
        map4.put(annotation4.annotationType(), annotation4);
        Collections.unmodifiableMap(new HashMap<>(map4));
        Annotation annotation5 = new AnnotationInstance(5, defaultSetting);
        Map map5 = new HashMap<>();
        map5.put(annotation5.annotationType(), annotation5);
        Collections.unmodifiableMap(new HashMap<>(map5));
        AnnotationInstance lastAnnotation = new AnnotationInstance(6, defaultSetting);
        HashMap lastMap = new HashMap<>();
        android.support.v4.media.d_2.g(lastAnnotation, lastMap, lastAnnotation, lastMap);
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // A non-null argument of another type fails here with ClassCastException.
        SixFieldRecord record = (SixFieldRecord) obj;
        encoders.ProtoValueWriter protoValueWriter = (encoders.ProtoValueWriter) obj2;
        // Always fails with a NullPointerException.
        throw null;
    }
}
