/*
 * Picks its behaviour from an integer mode and a single mutable data field whose type depends on
 * that mode. It resumes coroutine continuations from future and credential callbacks, builds
 * URL-encoded query strings, fills mutable config bundles, guards a one-time provider binding and
 * a creation-state change, and works out the package and signature digest of a calling UID. Every
 * method casts data to the type it needs, so the constructor, or bindOnce, must have installed a
 * matching object first. After construction, only bindOnce reassigns data.
 */
package app.signature

import android.content.pm.PackageManager

import androidx.camera.camera2.compat.quirk.ExtraCroppingQuirk

import atomic.AtomicState

import builder.ConfigBuilder

import callback.CancelledOperationException
import callback.FutureResultCallback

import caller.CallerIdentity

import callers.CallerRequest

import chain.ChainedFuture

import checks.Checks

import collections.EmptyValues

import completion.CompleterResolver
import completion.ResultCompleter

import config.ConfigBundle
import config.ConfigSource
import config.MutableConfigBundle

import coroutine.Errors
import coroutine.PendingContinuation
import coroutine.Resumer

import creation.CreationRequest
import creation.CreationState

import credentials.CredentialCallback

import errors.ClearStateException

import io.flutter.view.q_2

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import options.OptionsConfig

import packages.PackageUtils

import plugin.PluginException

import provider.ScopedProvider

import quirks.DeviceQuirkList

import support.AtomicRefs

import verify.CallerResolver

class RequestHelper : CompleterResolver, ConfigBuilder, q_2, CredentialCallback, FutureResultCallback, ScopedProvider {
    val mode: Int
    var data: Any?

    constructor(mode: Int) {
        this.mode = mode
        // Mode 8 holds a camera cropping quirk, 10 an empty mutable config, 12 nothing until
        // bindOnce supplies a provider, and 14 a shared empty-values instance. Every other mode
        // holds a StringBuilder for appendEncoded.
        when (mode) {
            8 -> {
                data = DeviceQuirkList.all().get(ExtraCroppingQuirk::class.java)
            }
            10 -> {
                data = MutableConfigBundle.create()
            }
            12 -> {
                data = null
            }
            14 -> {
                data = EmptyValues.INSTANCE
            }
            else -> {
                data = StringBuilder()
            }
        }
    }

    constructor(payload: Any?, mode: Int) {
        this.mode = mode
        this.data = payload
    }

    /**
     * The request argument is not stored. The helper tracks only the creation state, which starts
     * at PENDING.
     */
    constructor(request: CreationRequest) {
        this.mode = 15
        this.data = AtomicRefs.of(CreationState.PENDING)
    }

    /**
     * Mode 11 keeps the resolver that verifyCaller uses for package lookups and the host context.
     */
    constructor(resolver: CallerResolver) {
        this.mode = 11
        this.data = resolver
    }

    /**
     * Modes 2 and 3 ignore the value and resume with null. Other modes expect an Int and resume
     * with it widened to Long, so 7 becomes 7L.
     */
    override fun onSuccess(value: Any?) {
        when (mode) {
            2, 3 -> {
                Resumer.resume(null, data as PendingContinuation)
            }
            else -> {
                Resumer.resume((value as Int).toLong(), data as PendingContinuation)
            }
        }
    }

    /**
     * Modes 2 and 3 pass every failure through, cancellation included, while the other modes turn
     * a CancelledOperationException into a null result.
     */
    override fun onFailure(t: Throwable) {
        when (mode) {
            2, 3 -> {
                Resumer.fail(t, data as PendingContinuation)
            }
            else -> {
                // A cancelled operation resumes with no value instead of an error.
                if (t is CancelledOperationException) {
                    Resumer.resume(null, data as PendingContinuation)
                } else {
                    Resumer.fail(t, data as PendingContinuation)
                }
            }
        }
    }

    override fun mutableConfig(): MutableConfigBundle {
        return data as MutableConfigBundle
    }

    /**
     * Builds a form-style query string in which '&' is added only before the second and later
     * pairs. For example, adding value 1 under key a and then "x y" under key b gives a=1&b=x+y.
     * The key is appended as given, and only the value is encoded.
     */
    fun appendEncoded(source: Any, key: String) {
        val sb = data as StringBuilder
        if (sb.isNotEmpty()) {
            sb.append('&')
        }
        sb.append(key).append('=')
        try {
            sb.append(URLEncoder.encode(source.toString(), "UTF-8"))
        } catch (exception: UnsupportedEncodingException) {
            Errors.raise(exception)
        }
    }

    suspend fun markPending() {
        // The awaited step is never available here, so this always fails.
        throw NullPointerException()
    }

    /**
     * Wraps a ConfigBundle built from the current mutable bundle in an OptionsConfig.
     */
    fun wrapAsFuture(): OptionsConfig = OptionsConfig(ConfigBundle.from(data as MutableConfigBundle))

    /**
     * A null data field means bindOnce has not run yet, which raises an IllegalStateException.
     * Otherwise the call delegates to the bound provider.
     */
    override fun get(): Any? {
        val provider = data as ScopedProvider? ?: throw IllegalStateException()
        return provider.get()
    }

    /**
     * Copies each option from the source with its priority and value, leaving conflicts with
     * existing entries to insert.
     */
    fun putAllInto(source: ConfigSource) {
        for (option in source.listOptions()) {
            (data as MutableConfigBundle).insert(option, source.getPriority(option), source.getValue(option))
        }
    }

    /**
     * Resumes the continuation with a PluginException titled "Clear Failed" whose detail is the
     * ClearStateException's message.
     */
    override fun onError(error: Any?) {
        val exception = error as ClearStateException
        (data as PendingContinuation).resumeWith(
            Result.failure<Any?>(
                PluginException("Clear Failed", exception.message)
            )
        )
    }

    /**
     * Ensures the calling UID belongs to a valid package and returns
     * its name together with the encoded SHA-256 digest of its signatures.
     */
    fun verifyCaller(request: CallerRequest): Result<CallerIdentity> {
        val resolver = data as CallerResolver
        return try {
            val requestUid = request.uid

            // The package manager's name for the UID comes first. When it is null or blank, the
            // resolver's lookup for the caller is tried, and if that is blank too the call fails.
            var name = resolver.host.context.packageManager.getNameForUid(requestUid)
            if (name.isNullOrBlank()) {
                name = resolver.packageNameFor(request.caller)
            }

            if (name.isNullOrBlank()) throw IllegalStateException("Could not retrieve caller package name")

            val context = resolver.host.context
            val pub: String? = try {
                val info = PackageUtils.getPackageInfo(context, name)
                val digest = MessageDigest.getInstance("SHA-256")
                // All signatures feed one SHA-256 digest in the order PackageUtils returns them,
                // so the encoded result depends on every signature and on that order.
                for (signature in PackageUtils.getSignatures(info)) {
                    digest.update(signature.toByteArray())
                }
                PackageUtils.encode(digest.digest())
            } catch (e: PackageManager.NameNotFoundException) {
                null
            } catch (e: NoSuchAlgorithmException) {
                null
            }

            if (pub.isNullOrBlank()) throw IllegalStateException("Could not retrieve caller pub key")

            Result.success(CallerIdentity(name, pub))
        } catch (t: Throwable) {
            Result.failure(t)
        }
    }

    /**
     * The state becomes CREATED unconditionally. If the state before the swap was anything other
     * than CREATING, a NullPointerException follows, but the new state stays.
     */
    fun markCreated() {
        val state = data as AtomicState
        if (AtomicState.updater.getAndSet(state, CreationState.CREATED) != CreationState.CREATING) {
            throw NullPointerException()
        }
    }

    /**
     * A completer can be bound to the chained future only once, and a second attach fails the
     * check. The returned string is a label built from the future.
     */
    override fun attach(completer: ResultCompleter): Any {
        val future = data as ChainedFuture
        Checks.check("The result can only set once!", future.completer == null)
        future.completer = completer
        return "FutureChain[$future]"
    }

    /**
     * The result value is ignored, and the continuation resumes with Unit.
     */
    override fun onResult(result: Any?) {
        (data as PendingContinuation).resumeWith(Result.success(Unit))
    }

    companion object {
        @JvmStatic
        fun bindOnce(helper: RequestHelper, provider: ScopedProvider) {
            // The provider is installed only while data is still null, as after mode 12. A second
            // binding throws an IllegalStateException.
            if (helper.data as ScopedProvider? != null) {
                throw IllegalStateException()
            }
            helper.data = provider
        }
    }
}
