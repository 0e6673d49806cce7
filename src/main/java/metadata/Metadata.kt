/*
 * Sends call options and an active flag through a parcel as five ints in a fixed order, with
 * booleans as 1 or 0. A reader must read them back in the same order.
 */
package metadata

import android.os.Parcel
import android.os.Parcelable

/** -1 leaves a version bound unset. */
class CallOptions(val minVersion: Int, val maxVersion: Int, val flags: Int, val required: Boolean)

class RequestMetadata(val options: CallOptions, var active: Boolean) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(options.minVersion)
        dest.writeInt(options.maxVersion)
        dest.writeInt(options.flags)
        dest.writeInt(if (options.required) 1 else 0)
        dest.writeInt(if (active) 1 else 0)
    }
}
