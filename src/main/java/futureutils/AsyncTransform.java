/*
 * Maps an input to a future of the next result.
 */
package futureutils;

public interface AsyncTransform {
    futures.ChainableFuture apply(Object input);
}
