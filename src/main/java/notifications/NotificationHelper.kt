/*
 * Looks up the NotificationManager from the activity once; the !! throws if the service is
 * missing.
 */
package notifications

import android.app.Activity
import android.app.NotificationManager

class NotificationHelper(activity: Activity) {
    @JvmField val manager: NotificationManager = activity.getSystemService(NotificationManager::class.java)!!
}
