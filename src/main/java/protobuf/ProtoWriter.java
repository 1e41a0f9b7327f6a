/*
 * Serializes objects into protobuf wire format on a stream. Each value is written as a key, equal
 * to the field number shifted left by three and or'd with a wire type (0 varint, 1 fixed64, 2
 * length-delimited, 5 fixed32), followed by its payload. encodeValue dispatches on the runtime
 * type. Nested messages go through encodeNested, which runs their encoder twice by swapping the
 * shared out field: once to learn the length prefix and once to write. Field numbers come from the
 * Protobuf entry on each FieldDescriptor.
 */
package protobuf;

import encoding.ObjectEncoder;
import encoding.ObjectEncoderContext;
import encoding.Encoder;
import encoding.EncodingException;
import encoding.FieldDescriptor;
import encoding.ValueEncoder;
import encoding.proto.PackedEncoder;

import androidx.compose.runtime.u;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ProtoWriter implements ObjectEncoderContext {
    public static final FieldDescriptor keyDescriptor;
    public static final PackedEncoder packedEncoder;
    public static final FieldDescriptor valueDescriptor;
    public static final Charset UTF8 = Charset.forName("UTF-8");
    public final ObjectEncoder fallbackEncoder;
    /**
     * Keyed by exact runtime class, because the lookup uses getClass, so a subclass does not match
     * its parent's entry.
     */
    public final HashMap objectEncoders;
    /**
     * Not final because encodeNested swaps it for a counting stream and then restores it.
     */
    public OutputStream out;
    public final HashMap valueEncoders;
    /**
     * A single context reused by every value-encoder call, and encodeValue resets its fields
     * before each use.
     */
    public final ValueEncoderContext writeContext;

    static {
        HashMap map = u.h(Protobuf.class, new ProtobufConfig(1));
        keyDescriptor = new FieldDescriptor("key", u.i(map));
        HashMap map2 = u.h(Protobuf.class, new ProtobufConfig(2));
        valueDescriptor = new FieldDescriptor("value", u.i(map2));
        packedEncoder = new PackedEncoder(1);
    }

    public ProtoWriter(ByteArrayOutputStream byteArrayOutputStream, HashMap map, HashMap map2, ObjectEncoder objectEncoder) {
        ValueEncoderContext valueEncoderContext = new ValueEncoderContext(this);
        this.writeContext = valueEncoderContext;
        this.out = byteArrayOutputStream;
        this.objectEncoders = map;
        this.valueEncoders = map2;
        this.fallbackEncoder = objectEncoder;
    }

    /**
     * Throws EncodingException when the descriptor has no Protobuf entry, so every field that gets
     * a key needs one.
     */
    public static int getFieldNumber(FieldDescriptor fieldDescriptor) {
        Protobuf protobuf = (Protobuf) (Annotation) fieldDescriptor.b.get(Protobuf.class);
        if (protobuf == null) {
            throw new EncodingException("Field has no @Protobuf config");
        }
        return ((ProtobufConfig) protobuf).tag;
    }

    // base-128 varint, low groups first
    public final void writeVarint32(int i) throws IOException {
        // For example, 300 writes 0xAC and then 0x02. A negative int is shifted unsigned, so it
        // always takes five bytes.
        while ((i & (-128)) != 0) {
            this.out.write((i & 127) | 128);
            i >>>= 7;
        }
        this.out.write(i & 127);
    }

    public final void writeVarint64(long j) throws IOException {
        // A negative long takes ten bytes; for example, -1 writes nine 0xFF bytes and then 0x01.
        while ((j & (-128)) != 0) {
            this.out.write((((int) j) & 127) | 128);
            j >>>= 7;
        }
        this.out.write(((int) j) & 127);
    }

    @Override // encoding.ObjectEncoderContext
    public final ObjectEncoderContext add(FieldDescriptor fieldDescriptor, Object obj) throws IOException {
        encodeValue(fieldDescriptor, obj, true);
        return this;
    }

    @Override // encoding.ObjectEncoderContext
    public final ObjectEncoderContext add(FieldDescriptor fieldDescriptor, long j) throws IOException {
        // Zero is always skipped here, since there is no flag to force it. Any other value writes
        // a wire-type-0 key and then the varint.
        if (j == 0) {
            return this;
        }
        Protobuf protobuf = (Protobuf) (Annotation) fieldDescriptor.b.get(Protobuf.class);
        if (protobuf == null) {
            throw new EncodingException("Field has no @Protobuf config");
        }
        writeVarint32(((ProtobufConfig) protobuf).tag << 3);
        writeVarint64(j);
        return this;
    }

    public final void encodeVarintField(FieldDescriptor fieldDescriptor, int i, boolean z) throws IOException {
        // z asks to skip a default zero. With z false, a zero is still written as a key plus a
        // single 0 byte.
        if (z && i == 0) {
            return;
        }
        Protobuf protobuf = (Protobuf) (Annotation) fieldDescriptor.b.get(Protobuf.class);
        if (protobuf == null) {
            throw new EncodingException("Field has no @Protobuf config");
        }
        writeVarint32(((ProtobufConfig) protobuf).tag << 3);
        writeVarint32(i);
    }

    // encodes once into a counting stream to learn the length, then for real
    public final void encodeNested(ObjectEncoder objectEncoder, FieldDescriptor fieldDescriptor, Object obj, boolean z) throws IOException {
        CountingOutputStream countingOutputStream = new CountingOutputStream();
        countingOutputStream.count = 0L;
        long j;
        try {
            OutputStream outputStream = this.out;
            this.out = countingOutputStream;
            // The finally block puts the real stream back even if the counting pass throws, so
            // later writes don't vanish into the counter.
            try {
                objectEncoder.encode(obj, this);
            } finally {
                this.out = outputStream;
            }
            j = countingOutputStream.count;
        } catch (Throwable th) {
            try {
                countingOutputStream.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        countingOutputStream.close();
        // With z set, an empty nested message is dropped entirely. Otherwise the key, the length
        // and the second encode follow, and that second pass must produce exactly the bytes that
        // were counted.
        if (z && j == 0) {
            return;
        }
        writeVarint32((getFieldNumber(fieldDescriptor) << 3) | 2);
        writeVarint64(j);
        objectEncoder.encode(obj, this);
    }

    public final void encodeValue(FieldDescriptor fieldDescriptor, Object obj, boolean z) throws IOException {
        // null is always skipped, while z drops only empty or zero values of each kind below.
        if (obj == null) {
            return;
        }
        if (obj instanceof CharSequence) {
            CharSequence charSequence = (CharSequence) obj;
            if (z && charSequence.length() == 0) {
                return;
            }
            writeVarint32((getFieldNumber(fieldDescriptor) << 3) | 2);
            // The length is in UTF-8 bytes, not chars, so "é" is one char but gets a length prefix
            // of 2.
            byte[] bytes = charSequence.toString().getBytes(UTF8);
            writeVarint32(bytes.length);
            this.out.write(bytes);
            return;
        }
        if (obj instanceof Collection) {
            // Elements are written one by one as repeated fields under the same key. Passing false
            // keeps zero or empty elements.
            Iterator it = ((Collection) obj).iterator();
            while (it.hasNext()) {
                encodeValue(fieldDescriptor, it.next(), false);
            }
            return;
        }
        if (obj instanceof Map) {
            Iterator it2 = ((Map) obj).entrySet().iterator();
            while (it2.hasNext()) {
                // Each map entry becomes its own length-delimited record through packedEncoder,
                // and it is written even when empty.
                encodeNested(packedEncoder, fieldDescriptor, (Map.Entry) it2.next(), false);
            }
            return;
        }
        // Double and Float are checked before Number because they are Numbers too. Both use
        // fixed-width little-endian payloads.
        if (obj instanceof Double) {
            double dDoubleValue = ((Double) obj).doubleValue();
            if (z && dDoubleValue == 0.0d) {
                return;
            }
            writeVarint32((getFieldNumber(fieldDescriptor) << 3) | 1);
            this.out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(dDoubleValue).array());
            return;
        }
        if (obj instanceof Float) {
            float fFloatValue = ((Float) obj).floatValue();
            if (z && fFloatValue == 0.0f) {
                return;
            }
            writeVarint32((getFieldNumber(fieldDescriptor) << 3) | 5);
            this.out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(fFloatValue).array());
            return;
        }
        if (obj instanceof Number) {
            // Other Number types become varints through longValue, so an Integer of -1 takes ten
            // bytes.
            long jLongValue = ((Number) obj).longValue();
            if (z && jLongValue == 0) {
                return;
            }
            Protobuf protobuf = (Protobuf) (Annotation) fieldDescriptor.b.get(Protobuf.class);
            if (protobuf == null) {
                throw new EncodingException("Field has no @Protobuf config");
            }
            writeVarint32(((ProtobufConfig) protobuf).tag << 3);
            writeVarint64(jLongValue);
            return;
        }
        if (obj instanceof Boolean) {
            encodeVarintField(fieldDescriptor, ((Boolean) obj).booleanValue() ? 1 : 0, z);
            return;
        }
        if (obj instanceof byte[]) {
            byte[] bArr = (byte[]) obj;
            if (z && bArr.length == 0) {
                return;
            }
            writeVarint32((getFieldNumber(fieldDescriptor) << 3) | 2);
            writeVarint32(bArr.length);
            this.out.write(bArr);
            return;
        }
        // Registered encoders are consulted only after the built-in types, so they cannot change
        // how strings, numbers, collections, maps or byte arrays are written.
        ObjectEncoder objectEncoder = (ObjectEncoder) this.objectEncoders.get(obj.getClass());
        if (objectEncoder != null) {
            encodeNested(objectEncoder, fieldDescriptor, obj, z);
            return;
        }
        Encoder valueEncoder = (ValueEncoder) this.valueEncoders.get(obj.getClass());
        if (valueEncoder != null) {
            ValueEncoderContext valueEncoderContext = this.writeContext;
            // The shared context is reset before each call so that state from the previous value
            // does not carry over.
            valueEncoderContext.written = false;
            valueEncoderContext.field = fieldDescriptor;
            valueEncoderContext.skipDefault = z;
            valueEncoder.encode(obj, valueEncoderContext);
            return;
        }
        if (obj instanceof ProtobufEnumLike) {
            // Enums always skip zero regardless of z, so a number or ordinal of 0 writes nothing.
            encodeVarintField(fieldDescriptor, ((ProtobufEnumLike) obj).getNumber(), true);
        } else if (obj instanceof Enum) {
            encodeVarintField(fieldDescriptor, ((Enum) obj).ordinal(), true);
        } else {
            // Anything left is written as a nested message by the fallback encoder.
            encodeNested(this.fallbackEncoder, fieldDescriptor, obj, z);
        }
    }

    @Override // encoding.ObjectEncoderContext
    public final ObjectEncoderContext add(FieldDescriptor fieldDescriptor, int i) throws IOException {
        // int fields always skip zero, matching add(long).
        encodeVarintField(fieldDescriptor, i, true);
        return this;
    }
}
