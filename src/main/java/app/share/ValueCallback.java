/*
 * A callback that takes one value and returns nothing.
 */
package app.share;

public interface ValueCallback {
    void invoke(Object value);
}
