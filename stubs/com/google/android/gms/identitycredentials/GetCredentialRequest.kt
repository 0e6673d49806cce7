// Stand-in for Play services' GetCredentialRequest: a credential request as JSON, written to a
// parcel as that one string.
package com.google.android.gms.identitycredentials

import android.os.Parcel
import android.os.Parcelable

class GetCredentialRequest(val requestJson: String) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(requestJson)
}
