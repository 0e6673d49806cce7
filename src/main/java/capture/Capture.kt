/*
 * Routes capture results to the request in progress and ends a camera shutdown: the scheduler is
 * stopped first, then the shutdown's completer is settled with null.
 */
package capture

import cameracore.CameraSystem
import cameracore.ImageFrame
import completion.CompletionHandle
import imagecapture.CaptureFailure
import imagecapture.CaptureRequest

/** Hands each image, or a failure, to the capture request in progress. */
class CaptureProcessor {
    @JvmField var currentRequest: CaptureRequest? = null

    fun onImage(frame: ImageFrame) {
        // Unlike failures, images are not matched by request id; nothing happens when no request
        // is current.
        currentRequest?.result?.set(frame)
    }

    fun onFailure(failure: CaptureFailure) {
        val request = currentRequest
        // A failure for any other request id is dropped.
        if (request != null && request.requestId == failure.requestId) request.result.setException(failure.error)
    }
}

/** Index 17 (the only one): the last step of a shutdown, once the repository's cameras are released. */
class IndexedRunnable(index: Int, private val system: CameraSystem, private val completer: CompletionHandle) : Runnable {
    override fun run() {
        // Delayed tasks still held by the scheduler have no camera left to act on.
        system.scheduler.shutdownNow()
        completer.set(null)
    }
}
