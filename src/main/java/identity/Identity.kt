/*
 * Wraps a binder to the identity-credential service. getService builds a proxy whose call sends a
 * parcel one-way and recycles it. The service answers later through an IdentityCallback, which
 * settles the caller's TaskSource with the returned text or a RemoteException.
 */
package identity

import android.os.IBinder
import android.os.Parcel
import parcels.ParcelWriter
import parcels.ReplyBinder
import tasks.TaskSource

interface IdentityCredentialService

/** Client of the identity-credential service behind [remote]. */
class IdentityCredentialClient(private val remote: IBinder) {
    fun getService(): Any = IdentityServiceProxy(remote)
}

class IdentityServiceProxy(private val remote: IBinder) : IdentityCredentialService {
    fun call(parcel: Parcel, code: Int) = ParcelWriter.send(remote, parcel, code)
}

/** Settles the task source with the service's answer; [kind] names the call. */
class IdentityCallback(source: TaskSource, val kind: Int) :
    ReplyBinder("com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks", source)
