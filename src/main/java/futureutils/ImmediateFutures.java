/*
 * A shared future that is already completed with null at class load.
 */
package futureutils;

import futures.ChainableFuture;

public final class ImmediateFutures {
    public static final ChainableFuture nullFuture = new ChainableFuture();

    static {
        nullFuture.set(null);
    }
}
