/*
 * Exercises the camera parts through MultiCallback wrappers driven by the CameraDevice class. It
 * covers stream-update futures, shutdown, delivery of images to queues and capture processors,
 * stream state, device quirks and option configs. fromSource turns a MultiCallback over a target
 * into a future, and shutdown() does this for a CameraSystem with 10. The device field is shared
 * by the steps of one test, so its listener, its last frame and its closed state carry from step
 * to step. imageFailures relies on closing it halfway through. The main looper is idled by hand
 * where a device's close report has to run before a future can finish.
 */
package cameraimpl

import adapters.FutureAdapter.fromSource
import android.os.Looper
import androidx.camera.camera2.compat.quirk.ExtraCroppingQuirk
import androidx.camera.camera2.compat.quirk.SmallDisplaySizeQuirk
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import org.robolectric.RuntimeEnvironment.getApplication
import app.credential.CredentialTask
import app.plugin.MultiCallback
import app.signature.RequestHelper
import cameracore.CameraExecutors
import cameracore.CameraSystem
import cameracore.CaptureError
import cameracore.ImageQueue
import cameracore.StreamState
import capture.CaptureProcessor
import completion.CompletionHandle
import futures.ChainableFuture
import hardware.CameraDevice
import imagecapture.CaptureRequest
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.HOURS
import java.util.concurrent.TimeUnit.MILLISECONDS
import java.util.concurrent.TimeUnit.SECONDS
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicReference
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import quirks.DeviceQuirkList
import video.StreamStateHolder
import video.VideoCaptureHost

@RunWith(RobolectricTestRunner::class)
class CameraPartsTest {
    private val device = CameraDevice()
    /**
     * The option key under which the stream update registers its Int tag. The future's description
     * is this key plus the tag in hex, so 255 would give "[0xff]".
     */
    private val key = "androidx.camera.video.VideoCapture.streamUpdate"

    private fun shutdown(system: CameraSystem) = fromSource(MultiCallback(system, 10))

    @Test
    fun streamUpdateAndShutdownFutures() {
        val session = SessionBuilder()
        val update = fromSource(MultiCallback(VideoCaptureHost(), session))
        val tag = session.captureConfig.options.values[key] as Int
        assertEquals("$key[0x${Integer.toHexString(tag)}]", update.description)
        // One capture gives the tagged options to the session's callbacks. The update future is
        // then expected to finish with null and to leave no callback behind.
        device.capture(session)
        assertNull(update.get(5, SECONDS))
        assertTrue(session.captureConfig.callbacks.isEmpty())

        val ref = AtomicReference<Any>()
        // With 14, ref receives a CompletionHandle, and setting that handle completes the released
        // future with the same value.
        val released = fromSource(MultiCallback(ref, 14))
        (ref.get() as CompletionHandle).set("done")
        assertEquals("done", released.get())

        // No cameras: done at once, the tracker never made, delayed work dropped.
        val system = CameraSystem(getApplication())
        // This task is an hour away, so shutdown has to drop it rather than wait for it, or
        // awaitTermination below would time out.
        system.scheduler.schedule({}, 1, HOURS)
        val down = shutdown(system)
        assertEquals("CameraX shutdownInternal", down.description)
        assertNull(down.get(5, SECONDS))
        assertTrue(system.scheduler.awaitTermination(5, SECONDS))
        // No camera was added, so shutdown is expected never to create the rotation tracker.
        assertFalse(system.rotationTracker.isCreated())
    }

    @Test
    fun shutdownReleasesCamerasBeforeCompleting() {
        val system = CameraSystem(getApplication())
        val repo = system.repository
        val devices = listOf(CameraDevice(), CameraDevice())
        // Two cameras go into the repository, so shutdown has two device closes to wait for.
        devices.forEachIndexed { i, d -> repo.cameras["$i"] = CameraUnit(d) }
        val tracker = system.rotationTracker.getValue()
        tracker.listeners.add {}
        // getValue() creates the tracker. The listener and the 90-degree change give shutdown a
        // rotation and a listener to clear.
        tracker.orientationListener.onOrientationChanged(90)

        val first = shutdown(system)
        val second = shutdown(system)
        // The second shutdown is expected to wait on the same pending release as the first, not
        // finish on its own.
        assertThrows(TimeoutException::class.java) { second.get(100, MILLISECONDS) }
        assertFalse(first.isDone)
        // Before the close reports run, the rotation is reset to -1, the cameras are closed and
        // removed, and both units wait in releasingCameras.
        assertEquals(-1, tracker.rotation)
        assertTrue(tracker.listeners.isEmpty() && repo.cameras.isEmpty() && devices.all { it.closed })
        assertEquals(2, repo.releasingCameras.size)

        shadowOf(Looper.getMainLooper()).idle() // the devices report closed
        assertNull(first.get(5, SECONDS))
        assertNull(second.get(5, SECONDS))
        // After both releases finish, the repository's deinitFuture is expected to be null again.
        assertNull(repo.deinitFuture)
    }

    @Test
    fun cancelledStreamUpdateDropsObserver() {
        val session = SessionBuilder()
        // Cancelling before any capture is expected to remove the session's callback anyway.
        fromSource(MultiCallback(VideoCaptureHost(), session)).cancel(false)
        // ReadyTask was queued on the callback executor before this marker.
        val marker = ChainableFuture()
        CameraExecutors.callbackExecutor().execute { marker.set(null) }
        // The check below holds only if that executor runs its tasks in the order they were
        // queued.
        marker.get(5, SECONDS)
        assertTrue(session.captureConfig.callbacks.isEmpty())
    }

    @Test
    fun imagesAndStreamState() {
        val queue = ImageQueue()
        // With 11 the queue is the device listener. After one capture the test expects one image
        // stored and nothing pending.
        device.listener = MultiCallback(queue, 11)
        device.capture(SessionBuilder())
        assertTrue(queue.pending == 0 && queue.images.size == 1)

        val request = CaptureRequest(7)
        // With 1 the processor is expected to read the frame for its current request and complete
        // that request's result.
        val processor = CaptureProcessor().apply { currentRequest = request }
        device.listener = MultiCallback(processor, 1)
        device.capture(SessionBuilder())
        assertNotNull(request.result.get())

        val holder = StreamStateHolder()
        MultiCallback(holder, 1).setState(StreamState.ACTIVE)
        assertEquals(StreamState.ACTIVE, holder.state)
    }

    @Test
    fun imageFailures() {
        val processor = CaptureProcessor()
        val reader = MultiCallback(processor, 1)
        // Each call sets a new request, triggers the reader and unwraps the CaptureError from the
        // failed result.
        fun failure(): CaptureError {
            val request = CaptureRequest(3)
            processor.currentRequest = request
            reader.onImageAvailable(device)
            return assertThrows(ExecutionException::class.java) { request.result.get() }.cause as CaptureError
        }
        // The device holds no frame here, so acquireLatestImage() gives null, and the error is
        // expected to have code 2 and no cause.
        val noImage = failure()
        assertTrue(noImage.code == 2 && noImage.cause == null)
        // Once the device is closed, acquireLatestImage() fails its check with
        // IllegalStateException, which is expected to become the cause.
        device.close {}
        val thrown = failure()
        assertTrue(thrown.code == 2 && thrown.cause is IllegalStateException)
        processor.currentRequest = null
        reader.onImageAvailable(device) // nobody to tell
    }

    @Test
    fun configAndQuirks() {
        // With the test's default build values no quirk matches, so 8 gives a null payload.
        assertNull(CredentialTask(8).payload)
        ShadowBuild.setModel("Moto E5 Play")
        // load() upper-cases Build.MODEL, so the mixed-case model still matches.
        assertTrue(CredentialTask(8).payload is SmallDisplaySizeQuirk)
        ShadowBuild.setManufacturer("samsung")
        ShadowBuild.setModel("SM-A105F")
        // This quirk needs the manufacturer as well as the model, so the model alone would not be
        // enough.
        assertTrue(RequestHelper(8).data is ExtraCroppingQuirk)
        ShadowBuild.setBrand("Xiaomi")
        ShadowBuild.setModel("Redmi 9A")
        // The values set earlier stay in place, but only the Xiaomi brand together with the Redmi
        // 9A model matches, so IncorrectJpegMetadataQuirk is the payload expected from all().
        assertTrue(CredentialTask(DeviceQuirkList.all()).payload is IncorrectJpegMetadataQuirk)

        val source = CredentialTask(13).mutableConfig().apply {
            insert("a", 1, "x")
            insert("b", 2, 5)
        }
        val helper = RequestHelper(10)
        helper.mutableConfig().insert("a", 3, "kept")
        // The helper's own "a" at priority 3 is expected to win over the source's "a" at priority
        // 1, while "b" is copied over.
        helper.putAllInto(source)
        val options = helper.wrapAsFuture()
        // "c" is added after wrapAsFuture(), and the test expects it not to be listed, so the
        // wrapped options are a snapshot.
        helper.mutableConfig().insert("c", 1, null)
        assertEquals(setOf("a", "b"), options.listOptions())
        assertEquals("kept", options.getValue("a"))
        assertEquals(2, options.getPriority("b"))
        assertEquals(5, options.getValue("b"))
    }
}
