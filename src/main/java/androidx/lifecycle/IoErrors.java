/*
 * Throws a checked IOException with the given message; it never returns normally.
 */
package androidx.lifecycle;

import java.io.IOException;

public final class IoErrors {
    public static void raise(String message) throws IOException {
        throw new IOException(message);
    }
}
