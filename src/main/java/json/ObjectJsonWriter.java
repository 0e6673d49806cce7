/*
 * Writes a value tree as JSON through android.util.JsonWriter. add chooses the form from the
 * value's type and recurses into collections and maps. Any other class goes to an encoder found by
 * its exact class, which writes fields by calling add(name, value) back on this same writer.
 * finish flushes the Writer but does not close it.
 */
package json;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.Map;

/** Writes values as JSON: plain values directly, other types through the encoder for their class. */
public final class ObjectJsonWriter {
    public final Writer writer;
    private final JsonWriter json;
    private final EncoderConfig config;

    public ObjectJsonWriter(Writer writer, Map<Class<?>, ObjectEncoder> objectEncoders,
            Map<Class<?>, ObjectEncoder> valueEncoders, ObjectEncoder fallbackEncoder,
            boolean ignoreNulls) {
        this.writer = writer;
        this.json = new JsonWriter(writer);
        this.config = new EncoderConfig(objectEncoders, valueEncoders, fallbackEncoder, ignoreNulls);
    }

    /**
     * The built-in checks run first, so a Collection or Map is written as an array or object even
     * if an encoder is registered for its class.
     */
    public ObjectJsonWriter add(Object value) throws IOException {
        // A value without a name, such as a list item, is always written as null; ignoreNulls only
        // drops named fields.
        if (value == null) {
            json.nullValue();
        } else if (value instanceof Number) {
            json.value((Number) value);
        } else if (value instanceof String) {
            json.value((String) value);
        } else if (value instanceof Boolean) {
            json.value((Boolean) value);
        } else if (value instanceof Collection) {
            json.beginArray();
            for (Object item : (Collection<?>) value) {
                add(item);
            }
            json.endArray();
        } else if (value instanceof Map) {
            json.beginObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                // Keys pass through String.valueOf, so the key 1 and the key "1" both become the
                // name "1".
                add(String.valueOf(entry.getKey()), entry.getValue());
            }
            json.endObject();
        } else if (config.objectEncoders.containsKey(value.getClass())) {
            // The braces are written here, so an object encoder that calls add("id", 7) yields
            // {"id":7}.
            json.beginObject();
            config.objectEncoders.get(value.getClass()).encode(value, this);
            json.endObject();
        } else {
            // A value encoder, or the fallback, must write exactly one JSON value itself.
            ObjectEncoder encoder = config.valueEncoders.get(value.getClass());
            (encoder != null ? encoder : config.fallbackEncoder).encode(value, this);
        }
        return this;
    }

    /** One field of the object being written; a null value is left out when ignoreNulls. */
    public ObjectJsonWriter add(String name, Object value) throws IOException {
        // With ignoreNulls, add("a", null) writes nothing, not even the name; without it, the
        // output gets "a":null.
        if (value != null || !config.ignoreNulls) {
            json.name(name);
            add(value);
        }
        return this;
    }

    public void finish() throws IOException {
        json.flush();
    }
}
