package androidx.lifecycle;

import java.io.IOException;

public final class u_2 {
    public static void h(String message) throws IOException {
        throw new IOException(message);
    }
}
