/*
 * Thrown while writing JSON; callers need not declare it.
 */
package encoders;

/** A value could not be written as JSON (no encoder knows its type). Unchecked. */
public final class EncodingFailure extends RuntimeException {
    public EncodingFailure(String message) {
        super(message);
    }
}
