// Stand-in for Google Play services' side of the identity-credential and auth binders: each reads
// a call in the order the app writes it and answers through the callback binder it was handed.
package com.google.android.gms.internal

import android.os.Binder
import android.os.IBinder
import android.os.Parcel

/** Status 10 (developer error) answers a blank request; anything else gets a credential for it. */
class IdentityCredentialServiceImpl : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 1) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
        val callback = data.readStrongBinder()
        val json = if (data.readInt() != 0) data.readString() else null
        if (data.readInt() != 0) repeat(5) { data.readInt() } // metadata: call options, flags
        answer(callback, "com.google.android.gms.identitycredentials.internal.IIdentityCredentialCallbacks",
            if (json.isNullOrBlank()) null else "credential for $json")
        return true
    }
}

/** Status 10 answers a blank label; anything else gets a token for the label. */
class AuthServiceImpl : Binder() {
    override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
        if (code != 2) return super.onTransact(code, data, reply, flags)
        data.enforceInterface("com.google.android.gms.auth.api.internal.IAuthService")
        val callback = data.readStrongBinder()
        val label = data.readString()
        data.readInt() // metadata: present, no fields
        answer(callback, "com.google.android.gms.auth.api.internal.IAuthCallback",
            if (label.isNullOrBlank()) null else "token:$label")
        return true
    }
}

/** Calls the callback with its token, a status and the result (or the status message). */
private fun answer(callback: IBinder, descriptor: String, result: String?) {
    val data = Parcel.obtain()
    try {
        data.writeInterfaceToken(descriptor)
        data.writeInt(if (result == null) 10 else 0)
        data.writeString(result ?: "Invalid request")
        callback.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY)
    } finally {
        data.recycle()
    }
}
