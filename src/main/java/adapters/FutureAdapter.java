/*
 * Wraps a FutureSource as a ChainableFuture that the source settles through a CompletionHandle;
 * the source's return value becomes the future's description.
 */
package adapters;

import completion.CompletionHandle;
import completion.FutureSource;
import futures.ChainableFuture;

public final class FutureAdapter {
    /** The future that the source's attachCompleter settles; a throwing source fails it. */
    public static ChainableFuture fromSource(FutureSource source) {
        ChainableFuture future = new ChainableFuture();
        CompletionHandle handle = new CompletionHandle(future);

        // Runs inline as soon as the future settles, so cancelling the future at once completes
        // handle.cancellation, which the source can watch.
        future.addListener(() -> {
            if (future.isCancelled())
                handle.cancellation.set(null);
        }, Runnable::run);

        try {
            future.description = String.valueOf(source.attachCompleter(handle));
        } catch (Exception e) {
            future.setException(e);
        }

        return future;
    }
}
