/*
 * Lets Java state objects join Kotlin's continuation machinery, linked to a Resumable parent.
 */
package continuations;

import kotlin.coroutines.jvm.internal.ContinuationImpl;

/** The base of a hand-written suspend frame: resuming it runs invokeSuspend, then its parent. */
public abstract class SuspendFrame extends ContinuationImpl {
    protected SuspendFrame(coroutine.Resumable parent) {
        super(parent);
    }
}
