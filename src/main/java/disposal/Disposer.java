/*
 * Something that is released with a single dispose call.
 */
package disposal;

public interface Disposer {
    void dispose();
}
