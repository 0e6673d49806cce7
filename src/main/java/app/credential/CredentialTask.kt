/*
 * Picks its behaviour from the integer mode set at construction and reads the single payload field
 * as whatever type that mode, or the method called, expects. The constructors fix both values. A
 * later cast that does not match the payload throws a ClassCastException. The result callbacks
 * forward to a ResultCompleter or a PendingContinuation. accept writes a request into a Parcel and
 * sends it through a service proxy, and the remaining methods delegate to a config bundle, a
 * form-part list, a data source or a stream.
 */
package app.credential

import android.content.Context
import android.os.Parcel

import androidx.camera.camera2.compat.quirk.SmallDisplaySizeQuirk
import androidx.camera.core.internal.compat.quirk.IncorrectJpegMetadataQuirk

import auth.AuthCallback
import auth.AuthClient
import auth.AuthMetadata
import auth.AuthParcels
import auth.AuthRequest
import auth.AuthServiceProxy

import builder.ConfigBuilder

import callback.CancelledOperationException
import callback.FutureResultCallback
import callback.OperationResult

import calls.RemoteTask

import chain.ChainStep

import com.google.android.gms.identitycredentials.GetCredentialRequest

import completion.ResultCompleter

import config.MutableConfigBundle
import config.QuirkList

import coroutine.Errors
import coroutine.PendingContinuation
import coroutine.Resumer

import identity.IdentityCallback
import identity.IdentityCredentialClient
import identity.IdentityCredentialService
import identity.IdentityServiceProxy

import inject.ValueProvider

import java.util.ArrayList
import java.util.concurrent.atomic.AtomicBoolean

import metadata.CallOptions
import metadata.RequestMetadata

import multipart.FormPart
import multipart.PartBody

import parcels.ParcelWriter

import quirks.DeviceQuirkList

import source.SourceStream

import store.DataSource

import stream.ValueCollector
import stream.ValueStream

import support.MappingCollector

import tasks.TaskSource

import values.ValueSupplier

class CredentialTask : ChainStep, ConfigBuilder, ValueSupplier, ValueStream, FutureResultCallback, RemoteTask {
    val mode: Int
    val payload: Any?

    constructor(mode: Int) {
        this.mode = mode
        // Mode 8 looks up the device quirk, mode 13 starts an empty mutable config bundle, and
        // every other mode gets an empty list that the form-part methods append to.
        when (mode) {
            8 -> {
                this.payload = DeviceQuirkList.all().get(SmallDisplaySizeQuirk::class.java)
            }
            13 -> payload = MutableConfigBundle.create()
            else -> payload = ArrayList<Any>()
        }
    }

    /**
     * The caller supplies the payload directly, so it must match what the chosen methods cast it
     * to, such as a ResultCompleter for mode 3 or a PendingContinuation for the other callback
     * modes.
     */
    constructor(payload: Any?, mode: Int) {
        this.mode = mode
        this.payload = payload
    }

    /**
     * Mode 9 takes the JPEG metadata quirk from the given list, not from the global device list
     * used by mode 8.
     */
    constructor(quirks: QuirkList) {
        this.mode = 9
        this.payload = quirks.get(IncorrectJpegMetadataQuirk::class.java)
    }

    /**
     * Mode 16 wraps the flag in an AtomicBoolean, so later reads and writes of it go through
     * atomic operations.
     */
    constructor(enabled: Boolean) {
        this.mode = 16
        this.payload = AtomicBoolean(enabled)
    }

    /**
     * Mode 3 hands the value to the completer, and if set itself throws, the completer receives
     * that throwable as its error instead. Any other mode treats the value as an OperationResult
     * and resumes the stored continuation with it.
     */
    override fun onSuccess(value: Any?) {
        when (mode) {
            3 -> {
                val completer = payload as ResultCompleter
                try {
                    completer.set(value)
                } catch (t: Throwable) {
                    completer.setError(t)
                }
            }
            else -> Resumer.resume(value as OperationResult, payload as PendingContinuation)
        }
    }

    /**
     * Mode 14 sends a GetCredentialRequest to the identity credential service as transaction code
     * 1, with a callback built around the task source. Any other mode sends the AuthRequest's
     * label and fresh metadata to the auth service as code 2.
     */
    override fun accept(client: Any?, taskSource: Any?) {
        val source = taskSource as TaskSource
        when (mode) {
            14 -> {
                val request = payload as GetCredentialRequest
                val credentialClient = client as IdentityCredentialClient
                
                val callback = IdentityCallback(source, 1)
                val service = credentialClient.getService() as IdentityCredentialService
                val options = CallOptions(-1, -1, 0, true)
                // The metadata is built from fixed call options and marked inactive before it is
                // written.
                val metadata = RequestMetadata(options, false).apply { active = false }
                
                val proxy = service as IdentityServiceProxy
                // Parcels are read back in the order they were written, so the token, callback
                // binder, request and metadata must keep this sequence.
                val parcel = Parcel.obtain()
                parcel.writeInterfaceToken("com.google.android.gms.identitycredentials.internal.IIdentityCredentialService")
                parcel.writeStrongBinder(callback)
                ParcelWriter.writeParcelable(parcel, request)
                ParcelWriter.writeParcelable(parcel, metadata)
                proxy.call(parcel, 1)
            }
            else -> {
                val request = payload as AuthRequest
                val authClient = client as AuthClient
                val callback = AuthCallback(request, source, 0)
                val proxy = authClient.getService() as AuthServiceProxy
                val metadata = AuthMetadata.create()
                val label = request.label
                // Here the proxy supplies the parcel, so no interface token is written in this
                // method.
                val parcel = proxy.obtainData()
                parcel.writeStrongBinder(callback)
                parcel.writeString(label)
                AuthParcels.writeParcelable(parcel, metadata)
                proxy.transact(parcel, 2)
            }
        }
    }

    /**
     * Mode 3 passes every failure, including cancellation, straight to the completer.
     */
    override fun onFailure(t: Throwable) {
        when (mode) {
            3 -> {
                (payload as ResultCompleter).setError(t)
            }
            else -> {
                // A cancelled operation resumes with no value instead of an error.
                if (t is CancelledOperationException) {
                    Resumer.resume(null, payload as PendingContinuation)
                } else {
                    Resumer.fail(t, payload as PendingContinuation)
                }
            }
        }
    }

    /**
     * This only works when the payload is a MutableConfigBundle, as built by mode 13 or passed in.
     */
    override fun mutableConfig(): MutableConfigBundle {
        return payload as MutableConfigBundle
    }

    /**
     * Appends a part whose content type comes from the body. Both part methods need the list
     * created by the default constructor branch.
     */
    fun addFormPart(name: String, filename: String, body: PartBody) {
        (payload as ArrayList<Any>).add(FormPart(name, filename, body.mediaType, body))
    }

    /**
     * A text part carries no filename and is encoded as UTF-8 with type text/plain, so "hi"
     * becomes a two-byte body.
     */
    fun addTextPart(name: String, content: String) {
        (payload as ArrayList<Any>).add(FormPart(name, null, null, PartBody("text/plain", content.toByteArray(Charsets.UTF_8))))
    }

    /**
     * Both suspend fetch methods delegate to a DataSource payload and return its Result unchanged.
     */
    suspend fun runSuspending(): Result<Any?> = (payload as DataSource).fetchAll()

    /**
     * Mode 5 returns the payload itself. Other modes treat the payload as a provider of a Context
     * and return that context's package name.
     */
    override fun get(): Any? {
        return when (mode) {
            5 -> payload
            else -> {
                val packageName: String? = ((payload as ValueProvider).get() as Context).packageName
                // A null name goes to Errors.reportNull, and it is returned afterwards only if
                // that call returns.
                if (packageName == null) {
                    Errors.reportNull("Cannot return null from a non-@Nullable @Provides method")
                }
                packageName
            }
        }
    }

    suspend fun invokeWithArg(arg: String): Result<Any?> = (payload as DataSource).fetch(arg)

    /**
     * Each value from the source stream passes through a MappingCollector wrapped around the given
     * collector before it reaches the caller.
     */
    override suspend fun collect(collector: ValueCollector) {
        (payload as SourceStream).collect(MappingCollector(collector, 1))
    }
}
