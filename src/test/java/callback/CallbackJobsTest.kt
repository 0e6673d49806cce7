/*
 * Checks how CredentialTask, RequestHelper and MultiCallback pass results, errors and values on to
 * futures, coroutines, completers, providers, forms and key responders. The number or target each
 * one is built with decides the path. Rec records what a ResultCompleter is given, and it can
 * throw from set(). resumed() runs a call inside suspendCoroutine and gives the outcome as a
 * Result. job() wraps a WorkJobBase in a future and then ends the job with the given action.
 * reply() puts a KeyEventResponder under two MultiCallback layers and collects the booleans it is
 * given.
 */
package callback

import adapters.FutureAdapter.fromSource
import android.content.ContextWrapper
import app.credential.CredentialTask as CT
import app.plugin.*
import app.signature.RequestHelper as RH
import chain.ChainedFuture
import com.sun.net.httpserver.HttpServer
import completion.ResultCompleter
import coroutine.PendingContinuation
import creation.*
import java.net.*
import java.util.concurrent.ExecutionException
import java.util.concurrent.TimeUnit.SECONDS
import jobs.WorkJobBase
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.runBlocking
import multipart.*
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment.getApplication
import provider.ScopedProvider
import stream.ValueCollector

@RunWith(RobolectricTestRunner::class)
class CallbackJobsTest {
    class Rec(val boom: Throwable? = null) : ResultCompleter {
        val got = ArrayList<Any?>()
        /**
         * set() throws before it records anything, so a failing set() leaves only what later
         * reaches setError() in got.
         */
        override fun set(value: Any?) { boom?.let { throw it }; got += value }
        override fun setError(t: Throwable) { got += t }
    }

    /**
     * runCatching turns a resume with an exception into a failed Result, so a test can compare
     * either outcome.
     */
    private fun resumed(call: (PendingContinuation) -> Unit) =
        runBlocking { runCatching { suspendCoroutine<Any?> { call(PendingContinuation(it)) } } }

    /**
     * end runs after the future exists, so completing, failing or cancelling the job is seen
     * through that future.
     */
    private fun job(end: (WorkJobBase) -> Unit) = WorkJobBase().let { j -> fromSource(MultiCallback(j, 0)).also { end(j) } }

    /**
     * The test expects the reply to reach the responder through both layers.
     */
    private fun reply(json: Any?) = ArrayList<Boolean>().also { r ->
        MultiCallback(MultiCallback(keys.KeyEventResponder { r += it }, 0), 0).onKeyEventReply(json)
    }

    @Test
    fun futuresAndCoroutinesComplete() {
        val rec = Rec()
        CT(rec, 3).onSuccess("v")
        val chain = ChainedFuture()
        RH(chain, 0).attach(rec)
        assertSame(rec, chain.completer)
        val op = OperationResult(1)
        // The same OperationResult instance is expected to resume the coroutine, not a copy or a
        // wrapper.
        assertSame(op, resumed { CT(it, 0).onSuccess(op) }.getOrThrow())
        assertEquals(listOf("v"), rec.got)
        // After complete() the future is expected to yield null within one second.
        assertNull(job { it.complete() }.get(1, SECONDS))
        // The Int 7 is expected back as the Long 7L.
        assertEquals(7L, resumed { RH(it, 0).onSuccess(7) }.getOrThrow())
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // The declared length of 2 matches the two bytes of "ok", and it has to be sent before the
        // body is written.
        server.createContext("/") { it.sendResponseHeaders(200, 2); it.responseBody.use { b -> b.write("ok".toByteArray()) } }
        server.start()
        val url = URL("http://127.0.0.1:${server.address.port}/")
        // With no key and no batch, the holder is expected to fetch the URL and give the body back
        // as a byte array.
        val body = fromSource(MultiCallback(requests.RequestHolder(url, null, null), 1)).get(5, SECONDS)
        server.stop(0)
        assertEquals("ok", String(body as ByteArray))
        val t0 = System.nanoTime()
        assertEquals(Unit, runBlocking { suspendCoroutineUninterceptedOrReturn { SuspendCalls.invoke(null, 50, PendingContinuation(it)) } })
        // SuspendCalls with 50 is expected to suspend for at least 50 ms, which is 50,000,000 ns
        // of nanoTime.
        assertTrue(System.nanoTime() - t0 >= 50_000_000)
        val created = RH(CreationRequest())
        // The state is forced to CREATING first. markCreated() on a fresh CreationRequest throws
        // NullPointerException, as failuresAndCancellations checks.
        atomic.AtomicState.updater.set(created.data as atomic.AtomicState, CreationState.CREATING)
        created.markCreated()
        assertEquals(CreationState.CREATED, atomic.AtomicState.updater.get(created.data as atomic.AtomicState))
    }

    @Test
    fun providersGiveTheirValues() {
        val app = getApplication()
        // A plain value is given back as it is. A ValueProvider is called with the application and
        // is expected to yield its package name.
        assertEquals(listOf("kept", app.packageName), listOf(CT("kept", 5).get(), CT(inject.ValueProvider { app }, 0).get()))
        val helper = RH(12)
        // get() throws until bindOnce() has set a provider, and a second bindOnce() throws too.
        assertThrows(IllegalStateException::class.java) { helper.get() }
        RH.bindOnce(helper, ScopedProvider { 42 })
        assertEquals(42, helper.get())
        assertThrows(IllegalStateException::class.java) { RH.bindOnce(helper, ScopedProvider { 2 }) }
    }

    @Test
    fun dataCallsHandOnValues() = runBlocking<Unit> {
        val data = object : store.DataSource {
            override suspend fun fetchAll() = Result.success<Any?>("all")
            override suspend fun fetch(key: String) = Result.success<Any?>(key + "!")
        }
        // runSuspending is expected to call fetchAll() and invokeWithArg to call fetch("x"), so
        // the list starts with "all" then "x!".
        val seen = arrayListOf(CT(data, 0).runSuspending().getOrThrow(), CT(data, 0).invokeWithArg("x").getOrThrow())
        val stream = object : source.SourceStream {
            override suspend fun collect(collector: ValueCollector) { collector.emit(1); collector.emit(2) }
        }
        CT(stream, 0).collect(object : ValueCollector { override suspend fun emit(value: Any?) { seen += value } })
        assertEquals(listOf("all", "x!", 1, 2), seen)
    }

    @Test
    fun formsCollectParts() {
        val form = CT(0)
        form.addTextPart("note", "hi")
        val t = (form.payload as List<FormPart>)[0]
        // The text part has no filename or media type of its own. Its body is text/plain, and "hi"
        // is 2 bytes long.
        assertEquals(listOf("note", null, null, "text/plain", 2), listOf(t.name, t.filename, t.mediaType, t.body.mediaType, t.body.bytes.size))
        val query = RH(0)
        query.appendEncoded(1, "a")
        query.appendEncoded("x y", "b")
        // appendEncoded takes the value before the key, joins pairs with "&" and form-encodes the
        // space as "+", which gives a=1&b=x+y.
        assertEquals("a=1&b=x+y", query.data.toString())
    }

    @Test
    fun keyEventReplyTellsTheResponder() {
        assertEquals(listOf(true), reply(JSONObject("{\"handled\":true}")))
    }

    @Test
    fun failuresAndCancellations() {
        val boom = RuntimeException("boom")
        val rec = Rec(boom)
        // set() throws boom here, and the test expects that throw to come back through setError().
        // That gives the first of the two recorded booms.
        CT(rec, 3).onSuccess("v")
        CT(rec, 3).onFailure(boom)
        assertEquals(listOf(boom, boom), rec.got)
        val cancelled = CancelledOperationException()
        // A CancelledOperationException is expected to resume the coroutine with null, while any
        // other failure is rethrown.
        assertNull(resumed { CT(it, 0).onFailure(cancelled) }.getOrThrow())
        assertSame(boom, resumed { CT(it, 0).onFailure(boom) }.exceptionOrNull())
        val chain = RH(ChainedFuture(), 0).apply { attach(rec) }
        assertEquals("The result can only set once!", assertThrows(IllegalStateException::class.java) { chain.attach(rec) }.message)
        assertSame(boom, assertThrows(ExecutionException::class.java) { job { it.fail(boom) }.get(1, SECONDS) }.cause)
        assertTrue(job { it.cancel() }.isCancelled)
        assertThrows(NullPointerException::class.java) { RH(CreationRequest()).markCreated() }
        val nameless = object : ContextWrapper(getApplication()) { override fun getPackageName(): String? = null }
        // A context whose package name is null makes the ValueProvider path throw
        // NullPointerException.
        assertThrows(NullPointerException::class.java) { CT(inject.ValueProvider { nameless }, 0).get() }
        // A null reply and a JSON object with no "handled" field are both expected to report
        // false.
        assertEquals(listOf(false, false), reply(null) + reply(JSONObject("{}")))
    }
}
