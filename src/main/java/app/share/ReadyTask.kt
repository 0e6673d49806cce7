/*
 * A cleanup Runnable that detaches a capture observer from a session's capture config when the
 * ready flag was never set.
 */
package app.share

import cameraimpl.CaptureCallback
import cameraimpl.SessionBuilder
import java.util.concurrent.atomic.AtomicBoolean

/** Kind 2 (the only one): run when a stream update is cancelled; drops its observer unless it fired. */
class ReadyTask(
    private val ready: AtomicBoolean,
    private val session: SessionBuilder,
    private val observer: CaptureCallback,
    kind: Int,
) : Runnable {
    override fun run() {
        if (!ready.get()) session.captureConfig.removeCallback(observer)
    }
}
