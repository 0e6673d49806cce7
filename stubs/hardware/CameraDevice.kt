// Stand-in for the camera hardware: closes when its CameraUnit releases it, hands out the frames it
// captures as an ImageSource, and delivers each capture to the session's capture callbacks.
package hardware

import android.os.Handler
import android.os.Looper
import cameracore.ImageFrame
import cameraimpl.ImageAvailableListener
import cameraimpl.ImageSource
import cameraimpl.SessionBuilder

class CameraDevice : ImageSource {
    @Volatile var closed = false
        private set
    var listener: ImageAvailableListener? = null
    private var latest: ImageFrame? = null
    private var frames = 0L

    /** The device reports itself closed later, on the main looper. */
    fun close(onClosed: Runnable) {
        closed = true
        Handler(Looper.getMainLooper()).post(onClosed)
    }

    /** One frame, tagged with the session's options: its callbacks hear of it, then the listener. */
    fun capture(session: SessionBuilder) {
        val config = session.captureConfig
        synchronized(this) { latest = ImageFrame(++frames) }
        val tags = HashMap(config.options.values)
        config.callbacks.forEach { it.onCaptureCompleted(tags) }
        listener?.onImageAvailable(this)
    }

    @Synchronized override fun acquireLatestImage(): ImageFrame? {
        check(!closed) { "Camera device is closed" }
        return latest.also { latest = null }
    }
}
