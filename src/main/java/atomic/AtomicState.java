/*
 * Holds one volatile value that any code can compare-and-set through the shared static updater.
 */
package atomic;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/** A state that updater reads and swaps atomically. */
public final class AtomicState {
    public static final AtomicReferenceFieldUpdater<AtomicState, Object> updater =
        AtomicReferenceFieldUpdater.newUpdater(AtomicState.class, Object.class, "state");

    /**
     * Must stay volatile and named "state", or creating the updater fails.
     */
    public volatile Object state;

    public AtomicState(Object state) {
        this.state = state;
    }
}
