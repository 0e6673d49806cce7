/*
 * Robolectric tests of the push channel as the Dart side sees it. Each call goes through
 * pushChannel with an Answer that records the reply. The tests check the permission prompt, token
 * renewal and removal, pending notification taps, and how MultiCallback turns settled tasks and
 * its other kinds into answers and side effects.
 */
package ai.potom.app

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import app.plugin.MultiCallback
import app.share.MessagingBridge
import calls.ChannelResult
import com.google.android.gms.cloudmessaging.Rpc
import java.io.IOException
import java.util.concurrent.*
import messaging.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager
import tasks.PendingTask
import tasks.TaskSource

@RunWith(RobolectricTestRunner::class)
class PushTest {
    /**
     * The notification permission that register asks for and that the tests grant.
     */
    private val post = "android.permission.POST_NOTIFICATIONS"

    @Test
    fun pushChannelRun() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = controller.get()
        assertEquals("prompt", app.call("status"))
        val first = app.send("register")
        // register asks for the permission with request code 4310 and holds back its answer until
        // the result arrives.
        assertEquals(4310, shadowOf(app).lastRequestedPermission.requestCode)
        // A count of 1 means the first register has not answered yet.
        assertEquals(1L, first.count)
        val second = app.send("register")
        // A second register answers the pending first one with null, and after the prompt, status
        // reads denied.
        assertNull(first.get())
        assertEquals("denied", app.call("status"))

        shadowOf(app.application).grantPermissions(post)
        // Result 0 is PackageManager.PERMISSION_GRANTED; delivering it for code 4310 lets the
        // waiting second register answer with a token.
        app.onRequestPermissionsResult(4310, arrayOf(post), intArrayOf(0))
        val token = second.get()
        assertNotNull(token)
        assertEquals(token, app.call("current"))
        // unregister answers with the token it removed, after which current answers null.
        assertEquals(token, app.call("unregister"))
        assertNull(app.call("current"))
        shadowOf(app.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
        // With notifications turned off, register answers null.
        assertNull(app.call("register"))

        // A tap extra from a new intent is kept until takePendingTap reads it, and only once.
        controller.newIntent(Intent().putExtra("tap", "chat/7"))
        assertEquals("chat/7", app.call("takePendingTap"))
        assertNull(app.call("takePendingTap"))
        assertEquals("notImplemented", app.call("open"))
    }

    @Test
    fun tokenIsRenewedAfterFidAlreadyUsed() {
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(app.application).grantPermissions(post)
        val token = app.call("current")
        // After a FID_ALREADY_USED failure, current still answers, with a new token that later
        // calls keep; after SERVICE_NOT_AVAILABLE it answers null.
        Rpc.failNext(IOException("FID_ALREADY_USED: taken"))
        val renewed = app.call("current")
        assertNotNull(renewed)
        assertNotEquals(token, renewed)
        assertEquals(renewed, app.call("current"))
        Rpc.failNext(IOException("SERVICE_NOT_AVAILABLE"))
        assertNull(app.call("current"))
    }

    @Test
    fun replyRulesAndCancels() {
        // Gives the result, or the exception's simple class name and message, such as "IOException
        // TOO_MANY"; the cast expects string results.
        fun answer(task: PendingTask) = runCatching { MultiCallback(null, 0).getTaskResult(task) }
            .fold({ it }, { "${it.javaClass.simpleName} ${it.message}" }) as String
        assertEquals("tok", answer(done(bundle("registration_id", "tok"))))
        assertEquals("app", answer(done(bundle("unregistered", "app"))))
        // An error value RST comes back as INSTANCE_ID_RESET, and any other error text becomes the
        // IOException message.
        assertEquals("IOException INSTANCE_ID_RESET", answer(done(bundle("error", "RST"))))
        assertEquals("IOException TOO_MANY", answer(done(bundle("error", "TOO_MANY"))))
        // An empty bundle and a missing bundle both count as SERVICE_NOT_AVAILABLE.
        assertEquals("IOException SERVICE_NOT_AVAILABLE", answer(done(Bundle())))
        assertEquals("IOException SERVICE_NOT_AVAILABLE", answer(done(null)))
        // An IOException passes through as is; other failures are wrapped in TaskFailure. A
        // cancelled task gives CancellationException, and an unsettled one gives
        // IllegalStateException.
        assertEquals("IOException down", answer(done(null, IOException("down"))))
        assertTrue(answer(done(null, IllegalStateException())).startsWith("TaskFailure"))
        assertTrue(answer(done(null).apply { canceled = true }).startsWith("CancellationException"))
        assertTrue(answer(PendingTask()).startsWith("IllegalStateException"))
        val failed = done(null, IOException("other"))
        // Kind 16 with a bridge hands back the task itself, even a failed one.
        assertSame(failed, MultiCallback(MessagingBridge(null, null), 16).getTaskResult(failed))

        val intent = Intent()
        IntentCompletion.hold(RuntimeEnvironment.getApplication(), intent)
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        // Kind 18 ends the intent's work by releasing the wake lock that hold took for it.
        MultiCallback(intent, 18).onComplete(null)
        assertFalse(lock.isHeld)
        val intentTask = IntentTask()
        // Kind 19 completes the IntentTask's source successfully, and kind 5 cancels the future it
        // is given.
        MultiCallback(intentTask, 19).onComplete(null)
        assertTrue(intentTask.completion.task.succeeded())
        val timer = Executors.newSingleThreadScheduledExecutor().schedule({}, 1, TimeUnit.HOURS)
        MultiCallback(timer, 5).onComplete(null)
        assertTrue(timer.isCancelled)
    }

    private fun bundle(key: String, value: String) = Bundle().apply { putString(key, value) }

    /**
     * Builds a task already settled with the bundle, or with error when one is given.
     */
    private fun done(result: Bundle?, error: Exception? = null) = TaskSource().apply {
        if (error != null) setException(error) else setResult(result)
    }.task

    private class Answer : CountDownLatch(1), ChannelResult {
        var value: Any? = null
        override fun success(result: Any?) { value = result; countDown() }
        /**
         * An error is recorded as its code alone, so the tests compare codes as ordinary answers.
         */
        override fun error(code: String?, message: String?, details: Any?) = success(code)
        override fun notImplemented() = success("notImplemented")
        fun get(): Any? {
            // Fails the test if no reply comes within 5 seconds.
            assertTrue(await(5, TimeUnit.SECONDS))
            return value
        }
    }

    /**
     * send returns at once, so a reply held back by the permission prompt can be checked later;
     * call waits for the reply.
     */
    private fun MainActivity.send(method: String) = Answer().also { pushChannel.invoke(method, null, it) }
    private fun MainActivity.call(method: String) = send(method).get()
}
