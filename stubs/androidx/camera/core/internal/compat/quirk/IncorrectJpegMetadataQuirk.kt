// Stand-in for CameraX's IncorrectJpegMetadataQuirk (androidx.camera.core): says from android.os.Build
// whether this device writes wrong JPEG metadata (own short device list).
package androidx.camera.core.internal.compat.quirk

import android.os.Build

class IncorrectJpegMetadataQuirk {
    companion object {
        @JvmStatic fun load() = Build.BRAND.equals("xiaomi", true) && Build.MODEL.uppercase() in setOf("REDMI 9A", "REDMI 9C")
    }
}
