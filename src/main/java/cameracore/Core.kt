/*
 * Shared camera runtime pieces. CameraSystem bundles a scheduler, a single-thread executor, the
 * camera repository, and a RotationTracker that is built only on first use. RotationTracker turns
 * sensor degrees into a quarter-turn rotation and notifies its listeners only when that value
 * changes. ImageQueue takes announced images under its lock. CaptureError, StreamState and
 * StateObserver carry failures and stream states.
 */
package cameracore

import android.content.Context
import android.view.OrientationEventListener
import cameraimpl.CameraRepository
import cameraimpl.ImageSource
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

class CameraSystem(context: Context) {
    @JvmField val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()
    @JvmField val rotationTracker = Once { RotationTracker(context) }
    @JvmField val repository = CameraRepository()
    @JvmField val executor: Executor = Executors.newSingleThreadExecutor()
}

/** A value made on first getValue(). */
class Once<T>(init: () -> T) {
    private val lazy = lazy(init)

    fun isCreated() = lazy.isInitialized()

    fun getValue(): T = lazy.value
}

/** Follows the device orientation as a Surface rotation (0..3, -1 unknown) and tells its listeners. */
class RotationTracker(context: Context) {
    @JvmField val lock = Any()
    @JvmField val listeners: MutableList<(Int) -> Unit> = ArrayList()
    @JvmField var rotation = -1
    @JvmField val orientationListener: OrientationEventListener = object : OrientationEventListener(context) {
        override fun onOrientationChanged(degrees: Int) {
            if (degrees == ORIENTATION_UNKNOWN) return
            // Turned 90 degrees clockwise, the display is at ROTATION_270.
            val r = (4 - (degrees + 45) / 90 % 4) % 4
            val told = synchronized(lock) {
                // Listeners are copied and rotation is updated under the lock, then called after
                // it is released, so a listener can add listeners without holding the lock.
                if (r == rotation) emptyList() else listeners.toList().also { rotation = r }
            }
            told.forEach { it(r) }
        }
    }.apply { enable() }
}

class ImageFrame(@JvmField val timestamp: Long)

/** Takes announced images; pending counts those announced and not yet taken. */
class ImageQueue {
    @JvmField val lock = Any()
    @JvmField var pending = 0
    @JvmField val images: MutableList<ImageFrame> = ArrayList()

    fun onImage(source: ImageSource) {
        val frame = source.acquireLatestImage()
        synchronized(lock) {
            // Counts down even when the frame is null; an exception from acquireLatestImage leaves
            // the count unchanged.
            pending--
            if (frame != null) images.add(frame)
        }
    }
}

class CaptureError(@JvmField val code: Int, msg: String, cause: Throwable?) : Exception(msg, cause)

enum class StreamState { ACTIVE, INACTIVE }

fun interface StateObserver {
    fun setState(state: StreamState)
}
