/*
 * Implements one suspend call by hand as a two-state machine. State 0 starts a coroutine delay and
 * suspends. State 1 runs when the delay resumes the frame, and the call then finishes with Unit.
 */
package app.plugin;

import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.DelayKt;

public final class SuspendCalls {
    /**
     * Suspends for delayMillis, then returns Unit. Its state lives in a StateContinuation; a label
     * with the sign bit set is a frame being resumed, which reads nothing from the arguments.
     */
    public static Object invoke(Object receiver, long delayMillis, Continuation continuation) {
        StateContinuation frame;

        if (continuation instanceof StateContinuation
                && (((StateContinuation) continuation).label & Integer.MIN_VALUE) != 0) {
            frame = (StateContinuation) continuation;
            // Clears the resume flag so the switch sees the real state; for example, a flagged
            // label 1 is MIN_VALUE+1, and subtracting MIN_VALUE gives 1.
            frame.label -= Integer.MIN_VALUE;
        } else {
            frame = new StateContinuation((coroutine.Resumable) continuation);
        }

        Object suspended = IntrinsicsKt.getCOROUTINE_SUSPENDED();

        switch (frame.label) {
            case 0:
                ResultKt.throwOnFailure(frame.result);
                // Set before delay starts, so a later resume of this frame lands in case 1.
                frame.label = 1;

                // If delay finished without suspending, control falls through and Unit is returned
                // at once.
                if (DelayKt.delay(delayMillis, frame) == suspended)
                    return suspended;

                break;
            case 1:
                ResultKt.throwOnFailure(frame.result);
                break;
            default:
                throw new IllegalStateException("call to 'resume' before 'invoke' with coroutine");
        }

        return Unit.INSTANCE;
    }
}
