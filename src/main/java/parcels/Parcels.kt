/*
 * Moves values and replies across binder calls. writeParcelable frames an optional value. send
 * makes a one-way call and recycles the parcel. ReplyBinder turns the service's answer into a
 * settled TaskSource.
 */
package parcels

import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import android.os.RemoteException
import tasks.TaskSource

object ParcelWriter {
    /** A presence flag (0 for null), then the value's own fields. */
    fun writeParcelable(parcel: Parcel, p: Parcelable?) {
        if (p == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            p.writeToParcel(parcel, 0)
        }
    }

    /** A one-way call: the answer comes back through the callback binder in [parcel]. */
    fun send(remote: IBinder, parcel: Parcel, code: Int) {
        try {
            remote.transact(code, parcel, null, IBinder.FLAG_ONEWAY)
        } finally {
            // The parcel is recycled even when transact throws, so it is spent after send and
            // callers must not use it again.
            parcel.recycle()
        }
    }
}

/**
 * A callback binder that a service answers through: the call carries the interface token, a
 * status (0 = success) and a text, the result on success or the status message on failure.
 */
open class ReplyBinder(private val descriptor: String, private val source: TaskSource) : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        // A mismatched interface token is refused with a SecurityException before anything is
        // read.
        data.enforceInterface(descriptor)
        val status = data.readInt()
        val text = data.readString()
        // For example, status 7 with the text "busy" fails the task with RemoteException "Status
        // 7: busy". A second answer would fail TaskSource's already-complete check.
        if (status == 0) source.setResult(text) else source.setException(RemoteException("Status $status: $text"))
        return true
    }
}
