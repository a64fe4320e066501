/*
 * Singleton ProtoEncoder that writes a ProtoMessageZa as a single field, its format value, under a
 * descriptor named "format" that is built once in the static block with number 1 and
 * IntEncoding.DEFAULT.
 */
package app.wire;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.util.HashMap;
import encoding.ProtoEncoder;
import encoding.ProtoField;
import encoding.ProtoValueWriter;

public final class ProtoEncoderFormat
    implements ProtoEncoder
{
    public static final ProtoEncoderFormat INSTANCE = new ProtoEncoderFormat();

    @Override
    public final void encode(Object object, Object context) throws IOException {
        // With ProtoWriter as the writer, addObject skips default values, so a null, empty or zero
        // format adds nothing to the output.
        ProtoMessageZa protoMessageZa = (ProtoMessageZa) object;
        ((ProtoValueWriter) context).addObject(format_descriptor, protoMessageZa.format);
    }

    public static final ProtoField format_descriptor;

    static
    {
        IntEncoding intEncoding = IntEncoding.DEFAULT;
        Annotation annotation = new ProtoAnnotationImpl(1, intEncoding);
        HashMap properties = new HashMap<>();
        // The map is keyed by the annotation's own type.
        properties.put(annotation.annotationType(), annotation);
        format_descriptor = new ProtoField("format", androidx.appcompat.widget.d_2.j(properties), null);
    }
}
