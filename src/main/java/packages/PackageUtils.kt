/*
 * Reads a package's signing certificates in the way each API level supports, and encodes bytes for
 * use in URLs.
 */
package packages

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.util.Base64

@Suppress("DEPRECATION")
object PackageUtils {
    /**
     * Throws PackageManager.NameNotFoundException when no package with this name is installed.
     */
    fun getPackageInfo(context: Context, name: String): PackageInfo = context.packageManager.getPackageInfo(
        name, if (Build.VERSION.SDK_INT >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES)

    /** The certificates the package is signed with now (before API 28: its signatures). */
    fun getSignatures(info: PackageInfo): Array<Signature> =
        (if (Build.VERSION.SDK_INT >= 28) info.signingInfo?.apkContentsSigners else info.signatures) ?: emptyArray()

    /** URL-safe Base64 without padding or line breaks. */
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
}
