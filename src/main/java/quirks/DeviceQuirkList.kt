/*
 * Builds the list of camera quirks that apply to this device. Each quirk's load check decides
 * whether an instance is added, and listOfNotNull drops the others, so the list may be empty.
 */
package quirks

import androidx.camera.camera2.compat.quirk.ExtraCroppingQuirk
import androidx.camera.camera2.compat.quirk.SmallDisplaySizeQuirk
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk
import config.QuirkList

object DeviceQuirkList {
    /** Read from android.os.Build on each call. */
    @JvmStatic fun all() = QuirkList(
        listOfNotNull(
            if (SmallDisplaySizeQuirk.load()) SmallDisplaySizeQuirk() else null,
            if (ExtraCroppingQuirk.load()) ExtraCroppingQuirk() else null,
            if (IncorrectJpegMetadataQuirk.load()) IncorrectJpegMetadataQuirk() else null,
        )
    )
}
