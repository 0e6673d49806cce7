// Stand-ins for CameraX's SmallDisplaySizeQuirk and ExtraCroppingQuirk (androidx.camera.camera2):
// each says from android.os.Build whether this device has that quirk (own short device lists).
package androidx.camera.camera2.compat.quirk

import android.os.Build

/** Devices that report a display smaller than the real one. */
class SmallDisplaySizeQuirk {
    companion object {
        @JvmStatic fun load() = Build.MODEL.uppercase() in setOf("MOTO E5 PLAY", "NOKIA 1")
    }
}

/** Samsung devices whose camera crops more than asked. */
class ExtraCroppingQuirk {
    companion object {
        @JvmStatic fun load() = Build.MANUFACTURER.equals("samsung", true) && Build.MODEL.uppercase() in setOf("SM-A105F", "SM-J415F")
    }
}
