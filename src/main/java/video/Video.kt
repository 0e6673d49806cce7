/*
 * Settles a video stream update when a completed capture carries a streamUpdate tag equal to the
 * completer's hash code. The shared AtomicBoolean lets only the first matching capture settle it,
 * after which the observer removes itself from the session's callbacks. StreamStateHolder's
 * volatile state lets other threads see the latest value.
 */
package video

import cameracore.StreamState
import cameraimpl.CaptureCallback
import cameraimpl.SessionBuilder
import completion.CompletionHandle
import java.util.concurrent.atomic.AtomicBoolean

/** The video use case asking for a stream update; MultiCallback does not keep it. */
class VideoCaptureHost

/** Settles the stream update when a capture tagged with its completer's hash arrives, then leaves. */
class StreamReadyObserver(
    private val ready: AtomicBoolean,
    private val completer: CompletionHandle,
    private val session: SessionBuilder,
) : CaptureCallback {
    override fun onCaptureCompleted(tags: Map<String, Any>) {
        if (tags["androidx.camera.video.VideoCapture.streamUpdate"] == completer.hashCode() && !ready.getAndSet(true)) {
            completer.set(null)
            session.captureConfig.removeCallback(this)
        }
    }
}

class StreamStateHolder {
    @JvmField @Volatile var state: StreamState? = null
}
