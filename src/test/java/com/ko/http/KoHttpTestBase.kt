/*
 * Provides the shared fixture for the request tests. It has a MockWebServer that echoes the path,
 * and a TestHandler, installed as KoHttpConfig.kHandler, that records failures and keeps a cache
 * keyed by api. TestRequest sends its params as query parameters. Setup points kServer at the
 * server, and teardown resets the global info creator and fails the test if any uncaught exception
 * reached the test thread.
 */
package com.ko.http

import android.os.Looper
import com.ko.http.config.IRequestHandler
import com.ko.http.config.impl.EasyRequestServer
import com.ko.http.model.HttpParams
import com.ko.http.request.HttpRequest
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import okhttp3.Response
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.robolectric.Shadows.shadowOf

/** A request to the host's [api], with its params in the query. */
open class TestRequest(private val api: String) : HttpRequest() {
    /**
     * The api serves as the api code and as the path, and TestHandler uses it as its cache key.
     */
    override fun getApiCode(): String = api

    override fun getApi(): String = api

    /**
     * Rebuilds the URL from getRequestUrl with each param appended to the query in insertion
     * order, so the server echoes them in its path.
     */
    override fun addRequestParams(builder: Request.Builder, params: HttpParams) {
        val url = getRequestUrl().toHttpUrl().newBuilder()
        params.getKeys().forEach { url.addQueryParameter(it, params.get(it)) }
        builder.url(url.build())
    }
}

/** The app's handler: the body as a String, or in a List; it fails on an HTTP error. */
class TestHandler : IRequestHandler {
    val failures = CopyOnWriteArrayList<Throwable>()
    val cache = ConcurrentHashMap<String, Any>()

    /**
     * Reads the body before checking the status, so an HTTP 500 is consumed and then thrown as
     * IOException("HTTP 500"), which the tests assert on.
     */
    override fun requestSuccess(request: HttpRequest, call: Call, response: Response, type: Type): Any {
        val body = response.body!!.string()
        if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
        // For example, List<String> arrives as a ParameterizedType with raw type List, giving
        // listOf(body); String gives the body itself.
        return if (type is ParameterizedType && type.rawType == List::class.java) listOf(body) else body
    }

    override fun requestFail(request: HttpRequest, call: Call?, error: Throwable): Throwable {
        failures += error
        return error
    }

    /**
     * Ignores type and cacheTimeMs, so any stored entry for the api is returned.
     */
    override fun readCache(request: HttpRequest, type: Type, cacheTimeMs: Long): Any? = cache[request.getApi()]

    override fun writeCache(request: HttpRequest, response: Response, result: Any): Boolean {
        cache[request.getApi()] = result
        return true
    }
}

/**
 * A server on loopback that answers a request with its path: after a second where the path holds
 * "slow", and with HTTP 500 where it holds "fail".
 */
abstract class KoHttpTestBase {
    val server = MockWebServer()
    val handler = TestHandler()
    private val crashes = CopyOnWriteArrayList<Throwable>()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                val response = MockResponse().setBody(path)
                // Holds back the response headers for a second, keeping the call in flight long
                // enough to cancel it.
                if ("slow" in path) response.setHeadersDelay(1, TimeUnit.SECONDS)
                return if ("fail" in path) response.setResponseCode(500) else response
            }
        }
        server.start()
        KoHttpConfig.kServer = EasyRequestServer(server.url("/").toString())
        KoHttpConfig.kHandler = handler
        // Collects exceptions that would otherwise crash the test thread, for the check in
        // stopServer.
        Thread.currentThread().setUncaughtExceptionHandler { _, error -> crashes += error }
    }

    @After
    fun stopServer() {
        KoHttpConfig.kGlobalInfoCreator = null
        server.shutdown()
        assertEquals("failures that would crash the app", listOf<Throwable>(), crashes)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds, for five seconds at most. */
    fun waitUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(5)
        }
    }
}
