/*
 * Camera session and device state. A SessionBuilder owns one CaptureConfig whose options and
 * callbacks apply to every capture. CameraUnit turns a device's asynchronous close into a future.
 * CameraRepository keeps open and closing units, plus the future and handle of a shutdown, beside
 * one lock.
 */
package cameraimpl

import cameracore.ImageFrame
import completion.CompletionHandle
import futures.ChainableFuture
import hardware.CameraDevice
import java.util.concurrent.CopyOnWriteArrayList

/** Told about each capture with the tags (option values) it was made with. */
fun interface CaptureCallback {
    fun onCaptureCompleted(tags: Map<String, Any>)
}

class OptionStore {
    @JvmField val values: MutableMap<String, Any> = HashMap()
}

/** What each capture of a session is made with: its options (the tags) and its callbacks. */
class CaptureConfig {
    @JvmField val options = OptionStore()
    // A callback may remove itself while a capture is being delivered.
    @JvmField val callbacks: MutableList<CaptureCallback> = CopyOnWriteArrayList()

    fun addCallback(callback: CaptureCallback) {
        // Duplicates are allowed; removeCallback drops only the first match.
        callbacks.add(callback)
    }

    fun removeCallback(callback: CaptureCallback) {
        callbacks.remove(callback)
    }
}

class SessionBuilder {
    @JvmField val captureConfig = CaptureConfig()
}

fun interface ImageAvailableListener {
    fun onImageAvailable(source: ImageSource)
}

interface ImageSource {
    /** The newest image not yet taken, or null; throws IllegalStateException once closed. */
    fun acquireLatestImage(): ImageFrame?
}

class CameraUnit(private val device: CameraDevice) {
    /** Completes once the device has closed. */
    fun release(): ChainableFuture = ChainableFuture().also { f -> device.close { f.set(null) } }
}

/** The open cameras by id; on shutdown they move to releasingCameras until each has closed. */
class CameraRepository {
    @JvmField val lock = Any()
    /**
     * LinkedHashMap keeps cameras in the order they were added.
     */
    @JvmField val cameras: MutableMap<String, CameraUnit> = LinkedHashMap()
    @JvmField val releasingCameras: MutableSet<CameraUnit> = HashSet()
    @JvmField var deinitFuture: ChainableFuture? = null
    @JvmField var deinitCompleter: CompletionHandle? = null
}
