/*
 * A job-completion callback. For kind 8, it forwards how a job ended to a CompletionHandle,
 * settling that handle's future with null, as cancelled, or with the failure. Other kinds do
 * nothing, and every call returns null.
 */
package app.share;

import java.util.concurrent.CancellationException;

/** Like MultiCallback, kind picks the behaviour and target is cast to what that kind needs. */
public final class FunctionCallback {
    public final Object target;
    public final int kind;

    public FunctionCallback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    public Object invoke(Object arg) {
        switch (this.kind) {
            case 8:
                // arg is the cause a job ended with: none, a cancellation, or its failure.
                completion.CompletionHandle handle = (completion.CompletionHandle) this.target;
                if (arg == null) {
                    handle.set(null);
                } else if (arg instanceof CancellationException) {
                    // setCancelled uses cancel(false), so no running thread is interrupted.
                    handle.setCancelled();
                } else {
                    handle.setException((Throwable) arg);
                }
                break;
        }
        return null;
    }
}
