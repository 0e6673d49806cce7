/*
 * Pairs a capture request's id with the future its image settles, and a failed request's id with
 * its error.
 */
package imagecapture

import cameracore.CaptureError
import futures.ChainableFuture

/** result gets the image, or fails with the request's CaptureError. */
class CaptureRequest(@JvmField val requestId: Int) {
    @JvmField val result = ChainableFuture()
}

class CaptureFailure(@JvmField val requestId: Int, @JvmField val error: CaptureError)
