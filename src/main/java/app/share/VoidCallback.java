/*
 * A one-argument callback whose invoke returns an Object result.
 */
package app.share;

public interface VoidCallback {
    Object invoke(Object value);
}
