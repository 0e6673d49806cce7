/*
 * Guava's AbstractFuture with its protected set and setException made public, plus a free-text
 * description field.
 */
package futures;

import com.google.common.util.concurrent.AbstractFuture;

/** A future settled once by set, setException or cancel; listeners run on their executors then. */
public class ChainableFuture extends AbstractFuture<Object> {
    public String description;

    @Override
    public boolean set(Object value) {
        return super.set(value);
    }

    @Override
    public boolean setException(Throwable error) {
        return super.setException(error);
    }
}
