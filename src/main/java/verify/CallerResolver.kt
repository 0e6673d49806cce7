/*
 * Maps a caller's uid to a package name through the host context's PackageManager. An unknown uid
 * or an empty package list gives null.
 */
package verify

import android.content.Context

/** Where the caller check runs. */
class CallerHost(val context: Context)

class CallerResolver(val host: CallerHost) {
    /** The first package that runs under the [caller] uid, or null. */
    fun packageNameFor(caller: Int): String? = host.context.packageManager.getPackagesForUid(caller)?.firstOrNull()
}
