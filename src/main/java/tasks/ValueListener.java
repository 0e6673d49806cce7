/*
 * A one-method callback that receives one value.
 */
package tasks;

public interface ValueListener {
    void accept(Object value);
}
