/*
 * Immutable: all three values are fixed in the constructor, and redirect may be null.
 */
package transport;

import java.net.URL;

/** An upload's HTTP status, redirect target (or null) and wait before the next upload. */
public final class BackendResponse {
    public final int status;
    public final URL redirect;
    public final long nextRequestWaitMillis;

    public BackendResponse(int status, URL redirect, long nextRequestWaitMillis) {
        this.status = status;
        this.redirect = redirect;
        this.nextRequestWaitMillis = nextRequestWaitMillis;
    }
}
