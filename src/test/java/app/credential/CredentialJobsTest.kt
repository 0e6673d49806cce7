/*
 * Sends credential and auth requests through CredentialTask to the binder services
 * IdentityCredentialServiceImpl and AuthServiceImpl, and checks what each task settles with. It
 * also checks caller verification through RequestHelper against Robolectric's shadow package
 * manager. The last test checks that MultiCallback brings clear-state results to a waiting
 * coroutine. send() makes a TaskSource, has CredentialTask pass the request to the client, and
 * returns the task. The identity and auth getters build a new client over a new service on every
 * read. JUnit makes a new instance for each test, so installs and uid names set in one test never
 * reach another.
 */
package app.credential

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import app.plugin.MultiCallback
import app.signature.RequestHelper
import auth.AuthClient
import auth.AuthRequest
import caller.CallerIdentity
import callers.CallerRequest
import com.google.android.gms.identitycredentials.GetCredentialRequest
import com.google.android.gms.internal.AuthServiceImpl
import com.google.android.gms.internal.IdentityCredentialServiceImpl
import coroutine.PendingContinuation
import credentials.CredentialErrorHandler
import credentials.CredentialSuccessHandler
import credentials.CredentialTaskHandler
import errors.ClearStateException
import identity.IdentityCredentialClient
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import plugin.PluginException
import tasks.TaskSource
import verify.CallerHost
import verify.CallerResolver
import java.security.MessageDigest
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class CredentialJobsTest {
    private fun send(payload: Any, mode: Int, client: Any) =
        TaskSource().also { CredentialTask(payload, mode).accept(client, it) }.task

    private val identity get() = IdentityCredentialClient(IdentityCredentialServiceImpl())
    private val auth get() = AuthClient(AuthServiceImpl())

    @Test
    fun requestsSettleWithTheServiceAnswer() {
        // For a non-blank JSON the identity service answers "credential for " plus the JSON. For a
        // non-blank label the auth service answers "token:" plus the label.
        assertEquals("credential for {\"k\":1}", send(GetCredentialRequest("{\"k\":1}"), 14, identity).result)
        assertEquals("token:work", send(AuthRequest("work"), 0, auth).result)
    }

    @Test
    fun failureStatusSettlesWithAnException() {
        // A blank JSON and an empty label both get status 10 with the message "Invalid request",
        // and each task is expected to fail with "Status 10: Invalid request".
        for (task in listOf(send(GetCredentialRequest(" "), 14, identity), send(AuthRequest(""), 0, auth)))
            assertEquals("Status 10: Invalid request", task.failure()?.message)
    }

    private val context = RuntimeEnvironment.getApplication()
    private val pm = shadowOf(context.packageManager)
    /**
     * Builds the resolver over the test application and checks one CallerRequest made of a uid and
     * a caller number.
     */
    private fun verify(uid: Int, caller: Int) = RequestHelper(CallerResolver(CallerHost(context))).verifyCaller(CallerRequest(uid, caller))

    @Test
    fun verifyCallerGivesNameAndDigestOfBothSignatures() {
        val signing = Shadow.newInstanceOf(SigningInfo::class.java)
        shadowOf(signing).setSignatures(arrayOf(Signature(byteArrayOf(1, 2)), Signature(byteArrayOf(3))))
        pm.installPackage(PackageInfo().apply { packageName = "com.caller"; signingInfo = signing })
        pm.setNameForUid(7, "com.caller")
        // The expected key is SHA-256 over both signatures' bytes joined in order, {1,2} then {3},
        // as unpadded URL-safe Base64.
        val digest = MessageDigest.getInstance("SHA-256").digest(byteArrayOf(1, 2, 3))
        val pub = Base64.getUrlEncoder().withoutPadding().encodeToString(digest)
        assertEquals(CallerIdentity("com.caller", pub), verify(7, 0).getOrThrow())
    }

    @Test
    fun callerCheckFallbackAndFailures() {
        pm.installPackage(PackageInfo().apply { packageName = "com.caller" })
        pm.setNameForUid(1, " ")
        pm.setPackagesForUid(2, "com.caller")
        // Uid 1's name is blank, so the name is expected to come from the package list set for the
        // second number, 2.
        assertEquals("com.caller", verify(1, 2).getOrThrow().name)
        // Neither 3 nor 4 has a name or packages, so verification is expected to fail on the name.
        assertEquals("Could not retrieve caller package name", verify(3, 4).exceptionOrNull()?.message)
        pm.setNameForUid(5, "com.missing")
        // com.missing is named but never installed, so the name resolves and the signing key
        // lookup is expected to fail.
        assertEquals("Could not retrieve caller pub key", verify(5, 0).exceptionOrNull()?.message)
    }

    @Test
    fun clearCallbacksReachTheWaitingCoroutine() = runBlocking<Unit> {
        // suspendCoroutine waits until the PendingContinuation is resumed. With 25 the success
        // handler gets null, and the coroutine is expected to resume with Unit.
        val done = suspendCoroutine<Any?> { c ->
            val helper = RequestHelper(PendingContinuation(c), 0)
            MultiCallback(CredentialSuccessHandler { helper.onResult(it) }, 25).accept(null)
        }
        assertEquals(Unit, done)
        val failed = runCatching {
            suspendCoroutine<Any?> { c ->
                val helper = RequestHelper(PendingContinuation(c), 0)
                // The error handler wraps the string in ClearStateException. The coroutine is
                // expected to fail with a PluginException whose code is "Clear Failed" and whose
                // message is still "x".
                MultiCallback(CredentialErrorHandler { helper.onError(ClearStateException(it as String)) }, 26).accept("x")
            }
        }.exceptionOrNull() as PluginException
        assertEquals("Clear Failed" to "x", failed.code to failed.message)
        var seen: Any? = null
        // With 27 the task handler is called at once with the value, and no coroutine is involved.
        MultiCallback(CredentialTaskHandler { seen = it }, 27).accept("task")
        assertEquals("task", seen)
    }
}
