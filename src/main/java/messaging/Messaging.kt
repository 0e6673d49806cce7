/*
 * Keeps the device awake while work started by an intent runs. hold takes a partial wake lock that
 * times out after 60 seconds and files it under a new id stored in the intent. complete finds the
 * lock by that id and releases it.
 */
package messaging

import android.content.Context
import android.content.Intent
import android.os.PowerManager
import tasks.TaskSource

/** Wake locks held while the work started by an intent runs, keyed by an id the intent carries. */
object IntentCompletion {
    private const val EXTRA = "messaging.wakeful_id"
    private val held = HashMap<Int, PowerManager.WakeLock>()
    private var next = 0

    @JvmStatic
    @Synchronized
    fun hold(context: Context, intent: Intent) {
        val lock = context.getSystemService(PowerManager::class.java)!!
            .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "messaging:wakeful")
        lock.acquire(60_000)
        // Ids start at 1, so an intent without the extra reads as 0 in complete and matches
        // nothing.
        held[++next] = lock
        intent.putExtra(EXTRA, next)
    }

    @JvmStatic
    @Synchronized
    fun complete(intent: Intent) {
        // The isHeld check skips a lock that its timeout has already released. The entry is
        // removed either way, so a second complete does nothing.
        held.remove(intent.getIntExtra(EXTRA, 0))?.takeIf { it.isHeld }?.release()
    }
}

/** The task that handling an intent settles. */
class IntentTask {
    @JvmField val completion = TaskSource()
}
