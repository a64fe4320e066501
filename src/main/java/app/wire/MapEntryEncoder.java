/*
 * Stateless singleton that encodes one Map.Entry as two fields: the key under
 * ProtoWriter.KEY_DESCRIPTOR, then the value under ProtoWriter.VALUE_DESCRIPTOR.
 */
package app.wire;

import java.io.IOException;
import java.util.Map;

public final class MapEntryEncoder implements encoders.ProtoEncoder {
    public static final MapEntryEncoder INSTANCE = new MapEntryEncoder();

    @Override
    public final void encode(Object obj, Object obj2) throws IOException {
        Map.Entry entry = (Map.Entry) obj;
        encoders.ProtoValueWriter protoValueWriter = (encoders.ProtoValueWriter) obj2;
        // The key is written before the value, and any IOException from the writer passes straight
        // to the caller.
        protoValueWriter.add(ProtoWriter.KEY_DESCRIPTOR, entry.getKey());
        protoValueWriter.add(ProtoWriter.VALUE_DESCRIPTOR, entry.getValue());
    }
}
