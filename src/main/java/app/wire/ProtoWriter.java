/*
 * Writes values to an OutputStream in protobuf wire format. encodeValue picks an encoding from the
 * runtime type. Strings and byte arrays are length-delimited, doubles and floats fixed-width
 * little-endian, other numbers and booleans go through encodeLong or encodeInt as the field's
 * IntEncoding selects, collections become repeated fields, map entries and registered or fallback
 * encoders become nested messages, and enums are written by number. encodeNested runs an encoder
 * twice, first into a ByteCountingStream to learn the length and then into the real stream, by
 * swapping the out field; fieldWriter is one shared helper that is reset before each value-encoder
 * call.
 */
package app.wire;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import encoding.ProtoEncoder;
import encoding.ProtoField;
import encoding.ProtoConfigException;
import encoding.ProtoObjectEncoder;
import encoding.ProtoObjectEncoderFactory;
import encoding.ProtoValueWriter;

public final class ProtoWriter implements ProtoValueWriter {

    public static final Charset UTF_8;

    /**
     * Keyed by class and consulted before valueEncoders.
     */
    public final Map objectEncoders;
    /**
     * Checked only when objectEncoders has no entry for the class; each hit writes through
     * fieldWriter.
     */
    public final Map valueEncoders;
    /**
     * Used for any value that no earlier branch of encodeValue handles.
     */
    public final ProtoEncoder fallbackEncoder;

    public final FieldWriterHelper fieldWriter = new FieldWriterHelper(this);

    /**
     * Not final: encodeNested points it at a counting stream for the measuring pass and then
     * restores it.
     */
    public OutputStream out;

    public ProtoWriter(OutputStream out,
                Map objectEncoders,
                Map valueEncoders,
                ProtoEncoder fallbackEncoder) {
        this.out = out;
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    @Override
    public final ProtoValueWriter addObject(ProtoField fieldDescriptor, Object value) throws IOException {
        // Top-level adds skip default values.
        encodeValue(fieldDescriptor, value, true);
        return this;
    }

    @Override
    public final ProtoValueWriter addLong(ProtoField fieldDescriptor, long value) throws IOException {
        encodeLong(fieldDescriptor, value, true);
        return this;
    }

    public final ProtoValueWriter encodeValue(ProtoField fieldDescriptor, Object value, boolean skipDefaultValues)
        throws IOException {
      // Null writes nothing, whatever the skip flag.
      if (value == null) {
        return this;
      }
      if (value instanceof CharSequence) {
        CharSequence charSequence = (CharSequence) value;
        // Empty strings are dropped only when defaults are skipped; collection elements arrive
        // with false, so an empty string inside a list is still written.
        if (skipDefaultValues && charSequence.length() == 0) {
          return this;
        }
        // The tag is the field number shifted left three bits plus wire type 2; field 3 gives
        // 3<<3|2 = 26, written as the single byte 0x1A.
        writeVarInt32((getTag(fieldDescriptor) << 3) | 2); // WireFormat.WIRETYPE_LENGTH_DELIMITED
        // The length prefix counts UTF-8 bytes, not chars: "é" is one char but two bytes.
        byte[] bytes = charSequence.toString().getBytes(UTF_8);
        writeVarInt32(bytes.length);
        out.write(bytes);
        return this;
      }
      if (value instanceof Collection) {
        Iterator iterator = ((Collection)value).iterator();

        while(iterator.hasNext()) {
          Object o = iterator.next();
          // Every element reuses the collection's field descriptor, giving one tag per element; an
          // empty collection writes nothing.
          this.encodeValue(fieldDescriptor, o, false);
        }

        return this;
      } else if (value instanceof Map) {
        Iterator entries = ((Map)value).entrySet().iterator();

        while(entries.hasNext()) {
          Map.Entry entry = (Map.Entry)entries.next();
          // Each entry becomes its own nested message under the map's field, with defaults not
          // skipped, so even an entry that encodes to zero bytes gets a tag and a zero length.
          this.encodeNested(TRUSTED_ENCODER, fieldDescriptor, entry, false);
        }

        return this;
      }
      if (value instanceof Double) {
        double doubleValue = (Double) value;
        // In Java -0.0 != 0.0 is false, so negative zero is skipped along with zero when defaults
        // are skipped.
        if (!skipDefaultValues || doubleValue != 0.0) {
          writeVarInt32((getTag(fieldDescriptor) << 3) | 1); // WireFormat.WIRETYPE_FIXED64
          // Wire type 1, then the eight bytes of the double in little-endian order.
          out.write(allocateLittleEndian(Double.BYTES).putDouble(doubleValue).array());
        }
        return this;
      }
      if (value instanceof Float) {
        float floatValue = (Float) value;
        // The float widens to double for the compare; wire type 5 is followed by four
        // little-endian bytes.
        if (!skipDefaultValues || floatValue != 0.0) {
          writeVarInt32((getTag(fieldDescriptor) << 3) | 5); // WireFormat.WIRETYPE_FIXED32
          out.write(allocateLittleEndian(Float.BYTES).putFloat(floatValue).array());
        }
        return this;
      }
      // Must come after the Double and Float checks, or those would be truncated through
      // longValue; every other Number, such as Integer or Short, is written as a long.
      if (value instanceof Number) {
        Number numberValue = (Number) value;
        return encodeLong(fieldDescriptor, numberValue.longValue(), skipDefaultValues);
      }

      if (value instanceof Boolean) {
        // true becomes 1 and false 0, so false is omitted when defaults are skipped.
        int intValue = (Boolean) value ? 1 : 0;
        return encodeInt(fieldDescriptor, intValue, skipDefaultValues);
      }

      if (value instanceof byte[]) {
        byte[] bytes = (byte[]) value;
        // Same layout as strings: tag with wire type 2, byte count, raw bytes.
        if (skipDefaultValues && bytes.length == 0) {
          return this;
        }
        writeVarInt32((getTag(fieldDescriptor) << 3) | 2); // WireFormat.WIRETYPE_LENGTH_DELIMITED
        writeVarInt32(bytes.length);
        out.write(bytes);
        return this;
      }

      {
        // First: look up an encoder for the concrete type.
        ProtoEncoder encoder = (ProtoEncoder) objectEncoders.get(value.getClass());
        if (encoder != null) {
          return encodeNested(encoder, fieldDescriptor, value, skipDefaultValues);
        }
      }

      {
        // Second: look up a value encoder for the concrete type.
        ProtoObjectEncoder objectEncoderFactory = (ProtoObjectEncoderFactory) valueEncoders.get(value.getClass());
        if (objectEncoderFactory != null) {
          // The shared helper is reset and pointed at this field before the value encoder writes
          // through it.
          fieldWriter.encoded = false;
          fieldWriter.field = fieldDescriptor;
          fieldWriter.skipDefault = skipDefaultValues;
          objectEncoderFactory.encode(value, fieldWriter);
          return this;
        }
      }

      // Third: enum-like values are written by their number.
      if (value instanceof WireEnum) {
        // Passes true rather than the caller's flag, so a number of 0 is omitted even for
        // collection elements.
        return encodeInt(fieldDescriptor, ((WireEnum) value).getNumber(), true);
      }

      if (value instanceof Enum) {
        // Writes the constant's declaration index, so reordering the enum's constants changes the
        // output.
        return encodeInt(fieldDescriptor, ((Enum) value).ordinal(), true);
      }

      // Reached only when no earlier branch matched.
      return encodeNested(fallbackEncoder, fieldDescriptor, value, skipDefaultValues);
    }

    public final ProtoWriter encodeInt(ProtoField descriptor, int value, boolean skipDefaultValues)
        throws IOException {

      // With defaults skipped, 0 writes neither tag nor value.
      if (skipDefaultValues && value == 0) return this;

      ProtoAnnotation annotation = descriptor.getAnnotation(ProtoAnnotation.class);
      if (annotation == null) {
        // A descriptor without a ProtoAnnotation cannot be written as an integer.
        throw new ProtoConfigException("Field has no @Protobuf config");
      }
      ProtoAnnotationImpl config = (ProtoAnnotationImpl) annotation;
      // Ordinal 0 writes a plain varint, 1 a ZigZag varint and 2 four fixed little-endian bytes.
      switch (config.intEncoding.ordinal()) {
          case 0:
              writeVarInt32(config.tag << 3); // WIRETYPE_VARINT
              // writeVarInt32 shifts negative ints as unsigned, so -1 takes five bytes.
              writeVarInt32(value);
              break;
          case 1:
              writeVarInt32(config.tag << 3); // WIRETYPE_VARINT
              // ZigZag encoding
              writeVarInt32((value + value) ^ (value >> 31));
              break;
          case 2:
              writeVarInt32(config.tag << 3 | 0x05); // WireFormat.WIRETYPE_FIXED32
              out.write(allocateLittleEndian(Integer.BYTES).putInt(value).array());
              break;
      }
      return this;
    }

    public final ProtoWriter encodeLong(ProtoField descriptor, long value, boolean skipDefaultValues)
        throws IOException {

      if (skipDefaultValues && value == 0) return this;

      ProtoAnnotation annotation = descriptor.getAnnotation(ProtoAnnotation.class);
      if (annotation == null) {
        throw new ProtoConfigException("Field has no @Protobuf config");
      }
      ProtoAnnotationImpl config = (ProtoAnnotationImpl) annotation;
      switch (config.intEncoding.ordinal()) {
          case 0:
              writeVarInt32(config.tag << 3); // WIRETYPE_VARINT
              // Negative longs are written as unsigned varints and take ten bytes.
              writeVarInt64(value);
              break;
          case 1:
              writeVarInt32(config.tag << 3); // WIRETYPE_VARINT
              // ZigZag encoding
              writeVarInt64((value >> 63) ^ (value + value));
              break;
          case 2:
              writeVarInt32(config.tag << 3 | 0x01); // WireFormat.WIRETYPE_FIXED64
              // Wire type 1 with eight little-endian bytes.
              out.write(allocateLittleEndian(Long.BYTES).putLong(value).array());
              break;
      }
      return this;
    }

    /** Measures the encoded size first, then writes tag, length and the nested message. */
    public final ProtoWriter encodeNested(ProtoEncoder encoder, ProtoField descriptor, Object value, boolean skipDefaultValues)
        throws IOException {
      // The length prefix is right only if the encoder writes the same bytes on both passes, since
      // the second pass goes straight to the real stream.
      long length;
      ByteCountingStream byteCountingStream = new ByteCountingStream();
      try {
        OutputStream outPrev = this.out;
        // Nested writes go through this same writer, so redirecting out captures everything the
        // encoder emits, including deeper nesting.
        this.out = byteCountingStream;
        try {
          encoder.encode(value, this);
        } finally {
          // Restored in finally so a failing encoder does not leave the writer pointed at the
          // counting stream.
          this.out = outPrev;
        }
        length = byteCountingStream.count;
      } catch (Throwable t) {
        try {
          byteCountingStream.close();
        } catch (Throwable ignored) {
          // ignore
        }
        throw t;
      }
      byteCountingStream.close();

      // Skipping drops a nested message that encoded to zero bytes.
      if (skipDefaultValues && length == 0) {
        return this;
      }
      writeVarInt32((getTag(descriptor) << 3) | 2); // WireFormat.WIRETYPE_LENGTH_DELIMITED
      // Length as a varint, then the second pass writes the body.
      writeVarInt64(length);
      encoder.encode(value, this);
      return this;
    }

    /**
     * Shared by the length-delimited and fixed-width branches; throws ProtoConfigException when
     * the descriptor carries no ProtoAnnotation.
     */
    public static int getTag(ProtoField descriptor) {
        ProtoAnnotation annotation = descriptor.getAnnotation(ProtoAnnotation.class);
        if (annotation == null) {
            throw new ProtoConfigException("Field has no @Protobuf config");
        }
        return ((ProtoAnnotationImpl) annotation).tag;
    }

    public static ByteBuffer allocateLittleEndian(int size) {
      // A fresh buffer per call; little-endian order matches the protobuf fixed32 and fixed64
      // layouts.
      return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Writes an unsigned base-128 varint. */
    public final void writeVarInt32(int value) throws IOException {
      while (true) {
        // Seven bits per byte, low bits first, with the high bit set on every byte but the last:
        // 300 becomes 0xAC 0x02.
        if ((value & ~0x7F) == 0) {
          out.write(value & 0x7F);
          return;
        } else {
          out.write((value & 0x7F) | 0x80);
          // The unsigned shift lets negative values finish; -1 takes five bytes.
          value >>>= 7;
        }
      }
    }

    /** Writes an unsigned base-128 varint. */
    public final void writeVarInt64(long value) throws IOException {
      while (true) {
        if ((value & ~0x7FL) == 0) {
          // The cast binds before the mask, so this keeps the low seven bits of the long.
          out.write((int) value & 0x7F);
          return;
        } else {
          out.write(((int) value & 0x7F) | 0x80);
          // A negative long shifts out all 64 bits, taking ten bytes.
          value >>>= 7;
        }
      }
    }

    /**
     * Descriptor named "key" with field number 1.
     */
    public static final ProtoField KEY_DESCRIPTOR;

    /**
     * Descriptor named "value" with field number 2.
     */
    public static final ProtoField VALUE_DESCRIPTOR;

    /**
     * The encoder that encodeValue hands each map entry to.
     */
    public static final ProtoNoopEncoder TRUSTED_ENCODER;

    static {
        IntEncoding intEncoding = IntEncoding.DEFAULT;
        // Every string field is encoded with this charset.
        UTF_8 = Charset.forName("UTF-8");
        ProtoAnnotationImpl keyAnnotation = new ProtoAnnotationImpl(1, intEncoding);
        HashMap keyProperties = new HashMap<>();
        // Keyed by ProtoAnnotation.class, the type that getTag, encodeInt and encodeLong request
        // from a descriptor.
        keyProperties.put(ProtoAnnotation.class, keyAnnotation);
        KEY_DESCRIPTOR = new ProtoField("key", androidx.appcompat.widget.d_2.j(keyProperties), null);
        ProtoAnnotationImpl valueAnnotation = new ProtoAnnotationImpl(2, intEncoding);
        HashMap valueProperties = new HashMap<>();
        valueProperties.put(ProtoAnnotation.class, valueAnnotation);
        VALUE_DESCRIPTOR = new ProtoField("value", androidx.appcompat.widget.d_2.j(valueProperties), null);
        TRUSTED_ENCODER = ProtoNoopEncoder.INSTANCE;
    }
  }
