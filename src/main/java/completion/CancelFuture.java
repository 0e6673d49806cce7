package completion;

/** Completes when the future that a CompletionHandle settles is cancelled. */
public final class CancelFuture extends futures.ChainableFuture {
}
