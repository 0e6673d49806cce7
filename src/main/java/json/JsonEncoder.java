/*
 * Carries the EncoderConfig that decides which encoders and which null rule it writes with.
 */
package json;

/** A JSON data encoder: the format it writes is its config. */
public final class JsonEncoder {
    public final EncoderConfig config;

    public JsonEncoder(EncoderConfig config) {
        this.config = config;
    }
}
