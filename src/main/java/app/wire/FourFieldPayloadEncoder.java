/*
 * Singleton ProtoEncoder for FourFieldPayload values. Class initialization first creates INSTANCE
 * and then, for each tag, pairs an AnnotationInstance with DefaultSetting.DEFAULT and puts it in a
 * map keyed by its annotation type. encode takes the payload and a ProtoValueWriter as plain
 * Objects and casts both to their real types.
 */
package app.wire;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class FourFieldPayloadEncoder implements encoders.ProtoEncoder {
    public static final FourFieldPayloadEncoder INSTANCE;
    // Builds the field annotations for tags 1 to 4.
    static {
        DefaultSetting defaultSetting = DefaultSetting.DEFAULT;
        // INSTANCE is assigned inside the static block, ahead of the annotation setup.
        INSTANCE = new FourFieldPayloadEncoder();
        Annotation annotation = new AnnotationInstance(1, defaultSetting);
        Map map = new HashMap<>();
        // Using annotationType() as the key allows at most one entry per annotation interface.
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
        AnnotationInstance lastAnnotation = new AnnotationInstance(4, defaultSetting);
        HashMap lastMap = new HashMap<>();
        android.support.v4.media.d_2.g(lastAnnotation, lastMap, lastAnnotation, lastMap);
    }

    @Override
    public final void encode(Object obj, Object obj2) {
        // A non-null object that is not a FourFieldPayload throws ClassCastException at this cast.
        FourFieldPayload payload = (FourFieldPayload) obj;
        encoders.ProtoValueWriter protoValueWriter = (encoders.ProtoValueWriter) obj2;
        // Always fails with a NullPointerException.
        throw null;
    }
}
