/*
 * Binder plumbing for a remote auth service. AuthClient hands out an AuthServiceProxy: obtainData
 * starts each request parcel, and transact sends that parcel through ParcelWriter under a call
 * code. AuthMetadata is written into calls as an empty Parcelable. AuthCallback receives replies
 * on the IAuthCallback interface.
 */
package auth

import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable
import parcels.ParcelWriter
import parcels.ReplyBinder
import tasks.TaskSource

class AuthRequest(val label: String?)

/** Client of the auth service behind [remote]. */
class AuthClient(private val remote: IBinder) {
    fun getService(): Any = AuthServiceProxy(remote)
}

class AuthServiceProxy(private val remote: IBinder) {
    /** A parcel for one call, starting with the service's interface token. */
    fun obtainData(): Parcel = Parcel.obtain().apply { writeInterfaceToken("com.google.android.gms.auth.api.internal.IAuthService") }

    /**
     * code picks the remote method; the parcel should come from obtainData so the interface token
     * leads it.
     */
    fun transact(parcel: Parcel, code: Int) = ParcelWriter.send(remote, parcel, code)
}

/** Sent with each auth call; it carries nothing beyond its presence. */
class AuthMetadata private constructor() : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {}

    companion object {
        fun create() = AuthMetadata()
    }
}

object AuthParcels {
    fun writeParcelable(parcel: Parcel, p: Parcelable?) = ParcelWriter.writeParcelable(parcel, p)
}

/** Settles the task source with the service's answer to [request]; [kind] names the call. */
class AuthCallback(val request: AuthRequest, source: TaskSource, val kind: Int) :
    ReplyBinder("com.google.android.gms.auth.api.internal.IAuthCallback", source)
