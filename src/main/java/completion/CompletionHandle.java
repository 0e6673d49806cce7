/*
 * Forwards a value, a failure or a cancellation to one ChainableFuture; each call returns whether
 * it was the one that settled the future.
 */
package completion;

import futures.ChainableFuture;

/** Settles the future that FutureAdapter made for a FutureSource. */
public final class CompletionHandle {
    public final ChainableFuture future;
    public final CancelFuture cancellation = new CancelFuture();

    public CompletionHandle(ChainableFuture future) {
        this.future = future;
    }

    public boolean set(Object value) {
        return future.set(value);
    }

    public boolean setException(Throwable error) {
        return future.setException(error);
    }

    public boolean setCancelled() {
        return future.cancel(false);
    }
}
