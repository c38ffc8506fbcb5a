/*
 * Checks HttpRequest end to end against the loopback server of KoHttpTestBase. It covers params,
 * global info and interceptors reaching the wire, and server, handler and client chosen per
 * request or by the request itself. It also covers retries ending in the handler's throwable, how
 * each CacheMode reads and writes, logging under the request tag, header encoding and
 * cancellation. Every request goes through send, which awaits Async inside runBlocking, so a test
 * sees the result or the thrown exception directly.
 */
package com.ko.http

import com.ko.http.config.IRequestCache
import com.ko.http.config.IRequestClient
import com.ko.http.config.IRequestGlobalInfoCreator
import com.ko.http.config.IRequestHandler
import com.ko.http.config.IRequestHost
import com.ko.http.config.IRequestInterceptor
import com.ko.http.config.IRequestServer
import com.ko.http.config.impl.EasyRequestServer
import com.ko.http.exception.KoCallIOException
import com.ko.http.model.CacheMode
import com.ko.http.model.HttpHeaders
import com.ko.http.model.HttpParams
import com.ko.http.request.HttpRequest
import java.lang.reflect.Type
import java.net.ConnectException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** The host of [ClassServer], which server(Class) builds with no arguments. */
var classServerHost = ""

/**
 * classServerHost is read when an instance is constructed, so the test sets it before the request
 * that names this class.
 */
class ClassServer : IRequestServer by EasyRequestServer(classServerHost)

/** A request that is its own host, client, handler and interceptor. */
class SelfRequest(private val host: String, private val appHandler: IRequestHandler) : TestRequest("self"),
    IRequestHost, IRequestClient, IRequestHandler by appHandler, IRequestInterceptor {
    override fun getHost(): String = host

    /**
     * Builds a new client on each call; its interceptor adds the X-Client header that the test
     * later looks for.
     */
    override fun getOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .addInterceptor { it.proceed(it.request().newBuilder().header("X-Client", "self").build()) }
        .build()

    /**
     * Wraps the app handler's result, so the "handled " prefix shows only when the request's own
     * handler is used.
     */
    override fun requestSuccess(request: HttpRequest, call: Call, response: Response, type: Type): Any =
        "handled " + appHandler.requestSuccess(request, call, response, type)

    /**
     * Adds by=self to the params, which TestRequest puts in the query, giving /host/self?by=self.
     */
    override fun interceptArguments(request: HttpRequest, params: HttpParams, headers: HttpHeaders) {
        params.put("by", "self")
    }
}

/**
 * Reports its own cache mode and a one-second cache time, so the cache test can run each mode
 * against the same TestHandler.
 */
class CachedRequest(api: String, private val mode: CacheMode) : TestRequest(api), IRequestCache {
    override fun getCacheMode(): CacheMode = mode

    override fun getCacheTimeMs(): Long = 1000
}

/**
 * Robolectric supplies android.util.Log and ShadowLog, which the logging test reads back.
 */
@RunWith(RobolectricTestRunner::class)
class HttpRequestTest : KoHttpTestBase() {

    /**
     * Async runs the request on Dispatchers.IO, and runBlocking waits for it and rethrows its
     * failure, so tests can assert on exceptions directly.
     */
    private inline fun <reified R> send(request: HttpRequest): R = runBlocking { Async<R>(request).await() }

    @Test
    fun sendsParamsGlobalInfoAndInterceptorChangesAndReturnsTheGenericType() {
        // Reset to null in stopServer, so these global params and headers do not leak into other
        // tests.
        KoHttpConfig.kGlobalInfoCreator = object : IRequestGlobalInfoCreator {
            override fun createGlobalParams() = mapOf("g" to "1")

            override fun createGlobalHeader() = mapOf("X-Global" to "2")
        }
        val request = object : TestRequest("list") {
            override fun prepareRequestParams(params: HttpParams) = params.put("id", "7")
        }.interceptor(object : IRequestInterceptor {
            override fun interceptRequest(request: HttpRequest, okRequest: Request): Request =
                okRequest.newBuilder().header("X-Intercepted", "3").build()
        })

        // The server answers with its path plus query, and TestHandler wraps it in a list because
        // List<String> reaches it as a parameterized type. The test expects the global g=1 before
        // the request's own id=7.
        assertEquals(listOf("/list?g=1&id=7"), send<List<String>>(request))
        val recorded = server.takeRequest()
        assertEquals("2", recorded.getHeader("X-Global"))
        assertEquals("3", recorded.getHeader("X-Intercepted"))
        // Expected with the default EasyRequestServer, whose cache mode is NO_CACHE.
        assertEquals("no-cache", recorded.getHeader("Cache-Control"))
    }

    @Test
    fun perRequestChoicesAndARequestThatImplementsThemItself() {
        // A base URL given per request replaces kServer's host, so the echoed path is /other/a.
        assertEquals("/other/a", send<String>(TestRequest("a").server(server.url("/other/").toString())))
        classServerHost = server.url("/class/").toString()
        assertEquals("/class/a", send<String>(TestRequest("a").server(ClassServer::class.java)))
        // Delegates everything to the shared handler except requestSuccess, so failures and cache
        // still reach TestHandler.
        val appHandler = object : IRequestHandler by handler {
            override fun requestSuccess(request: HttpRequest, call: Call, response: Response, type: Type): Any = "mine"
        }
        assertEquals("mine", send<String>(TestRequest("a").handler(appHandler)))

        // SelfRequest acts as its own host, handler and interceptor, so its result is wrapped and
        // its query carries by=self.
        assertEquals("handled /host/self?by=self", send<String>(SelfRequest(server.url("/host/").toString(), handler)))
        // Skips the three earlier recorded requests (other, class, mine), so the next one taken is
        // SelfRequest's.
        repeat(3) { server.takeRequest() }
        assertEquals("self", server.takeRequest().getHeader("X-Client"))
    }

    @Test
    fun failuresAreRetriedAfterTheDelayAndEndInWhatRequestFailReturns() {
        // Starting and then shutting down the server leaves a URL whose port refuses connections.
        val closed = MockWebServer().apply { start(); shutdown() }
        // A transport failure reaches the caller as KoCallIOException with the ConnectException as
        // cause, since TestHandler.requestFail returns the error unchanged.
        val refused = assertThrows(KoCallIOException::class.java) {
            send<String>(TestRequest("a").server(closed.url("/").toString()))
        }
        assertTrue(refused.cause is ConnectException)

        val request = object : TestRequest("fail") {
            override fun getNeedRetryCount() = 2

            override fun getDelayMills() = 100L
        }.handler(object : IRequestHandler by handler {
            // Wraps what the shared handler returns, so the caller sees
            // IllegalStateException("given up") with the recorded failure as its cause.
            override fun requestFail(request: HttpRequest, call: Call?, error: Throwable): Throwable =
                IllegalStateException("given up", handler.requestFail(request, call, error))
        })
        val start = System.currentTimeMillis()
        val given = assertThrows(IllegalStateException::class.java) { send<String>(request) }
        // The elapsed-time bound checks that getDelayMills is waited on between the attempts.
        assertTrue(System.currentTimeMillis() - start >= 300)
        assertEquals("given up", given.message)
        assertEquals(3, server.requestCount)
        assertEquals(4, handler.failures.size)
    }

    @Test
    fun cacheModesReadAndWriteAsTheyShould() {
        // Going by the assertions below, USE_CACHE_ONLY and USE_CACHE_FIRST answer a cache hit
        // without calling the server, and every mode but NO_CACHE stores a fresh result.
        val reading = setOf(CacheMode.USE_CACHE_ONLY, CacheMode.USE_CACHE_FIRST)
        val writing = setOf(CacheMode.USE_CACHE_ONLY, CacheMode.USE_CACHE_FIRST, CacheMode.USE_CACHE_AFTER_FAILURE)
        for (mode in CacheMode.values()) {
            handler.cache.clear()
            handler.cache["cached"] = "from cache"
            val sent = server.requestCount
            val read = send<String>(CachedRequest("cached", mode))
            // Passes when the mode is in reading and the cached value came back with no server
            // call, or when it is outside reading and that check fails. For example, NO_CACHE
            // calls the server and gets /cached.
            assertEquals(mode.name, mode in reading, read == "from cache" && server.requestCount == sent)

            // With the cache empty, every mode must fetch from the server, USE_CACHE_ONLY
            // included.
            handler.cache.clear()
            assertEquals("/fresh", send<String>(CachedRequest("fresh", mode)))
            assertEquals(mode.name, mode in writing, handler.cache["fresh"] == "/fresh")
        }
    }

    @Test
    fun executeReturnsTheTypeAskedForAndPrintKeyValueLogsUnderTheRequestTag() {
        val request = object : TestRequest("a") {
            fun log() {
                printKeyValue("mode", CacheMode.NO_CACHE)
                printKeyValue("name", "x")
                printKeyValue("count", 2)
            }
        }
        // Called on IO with the same context as both arguments; the reified List<String> makes
        // TestHandler wrap the body in a list.
        assertEquals(listOf("/a"), runBlocking(Dispatchers.IO) { request.execute<List<String>>(coroutineContext, coroutineContext) })
        request.log()
        // Expects strings and enum values to be logged in quotes and numbers bare.
        assertEquals(
            listOf("mode = \"NO_CACHE\"", "name = \"x\"", "count = 2"),
            ShadowLog.getLogsForTag(request.generateLogTag()).map { it.msg })
    }

    @Test
    fun aHeaderThatOkHttpRefusesIsSentEncoded() {
        // OkHttp rejects non-ASCII header values, so the test expects this one to arrive
        // URL-encoded as UTF-8.
        send<String>(object : TestRequest("a") {
            override fun prepareRequestHeaders(headers: HttpHeaders) = headers.put("X-Name", "中文")
        })
        assertEquals("%E4%B8%AD%E6%96%87", server.takeRequest().getHeader("X-Name"))
    }

    @Test
    fun cancellingTheScopeCancelsTheCallInFlight() {
        // The deferred's parent is Async's own SupervisorJob, not this Job. The test still expects
        // cancelling the scope to fail the call with KoCallIOException.
        val scope = CoroutineScope(Job())
        val result = scope.Async<String>(TestRequest("slow"))
        // Waits until the server has the request, so the cancel lands while the delayed response
        // keeps the call in flight.
        server.takeRequest()
        scope.cancel()
        assertThrows(KoCallIOException::class.java) { runBlocking { result.await() } }
    }
}
