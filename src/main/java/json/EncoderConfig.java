/*
 * Holds one JSON format's settings: object encoders, which fill in a value's fields inside braces;
 * value encoders, which write it as one value; a fallback for any other class; and whether null
 * fields are dropped.
 */
package json;

import java.util.Map;

/** The encoders of a JSON format, by the exact class they write. */
public final class EncoderConfig {
    /**
     * Used as the fallback, it makes every class without an encoder fail with a message naming
     * that class.
     */
    public static final ObjectEncoder NO_ENCODER = (v, w) -> {
        throw new encoders.EncodingFailure("No encoder for " + v.getClass().getName());
    };

    /**
     * Lookups use the value's exact class, so a subclass of a registered class finds no encoder
     * here.
     */
    public final Map<Class<?>, ObjectEncoder> objectEncoders;
    public final Map<Class<?>, ObjectEncoder> valueEncoders;
    public final ObjectEncoder fallbackEncoder;
    public final boolean ignoreNulls;

    public EncoderConfig(Map<Class<?>, ObjectEncoder> objectEncoders,
            Map<Class<?>, ObjectEncoder> valueEncoders, ObjectEncoder fallbackEncoder,
            boolean ignoreNulls) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
        this.ignoreNulls = ignoreNulls;
    }
}
