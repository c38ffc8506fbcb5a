/*
 * Defines the base for one HTTP call made through OkHttp, with pluggable host, client, cache,
 * handler and interceptor objects. executeReal is the entry point. It waits for any configured
 * delay, tries the cache, then adds global and per-request params and headers and lets the
 * interceptor adjust them. sendRequest then builds the Request, runs it synchronously and passes
 * the response to the handler, after which writeCacheResult may store the result. Failures go
 * through the handler and are retried by recursion while the retry budget and the parent Job allow
 * it.
 */
package com.ko.http.request

import androidx.annotation.WorkerThread
import com.ko.http.KoHttpConfig
import com.ko.http.KoHttpUtils
import com.ko.http.config.IRequestCache
import com.ko.http.config.IRequestClient
import com.ko.http.config.IRequestGlobalInfoCreator
import com.ko.http.config.IRequestHandler
import com.ko.http.config.IRequestHost
import com.ko.http.config.IRequestInterceptor
import com.ko.http.config.IRequestOther
import com.ko.http.config.IRequestServer
import com.ko.http.config.impl.EasyRequestServer
import com.ko.http.exception.KoCallIOException
import com.ko.http.model.CacheMode
import com.ko.http.model.HttpHeaders
import com.ko.http.model.HttpParams
import com.ko.http.tools.KoHttpLog
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

/**
 * Subclasses supply the API path, the code and how params become the URL or body; the collaborator
 * fields below start from the shared defaults and can be replaced per request.
 */
abstract class HttpRequest : IRequestOther {

    /**
     * Host, cache and client all default to the same kServer object, and server(...) replaces the
     * three together.
     */
    var mRequestHost: IRequestHost = KoHttpConfig.kServer
    var mGlobalInfoCreator: IRequestGlobalInfoCreator? = KoHttpConfig.kGlobalInfoCreator
    var mRequestCache: IRequestCache = KoHttpConfig.kServer
    var mRequestClient: IRequestClient = KoHttpConfig.kServer
    var mRequestHandler: IRequestHandler = KoHttpConfig.kHandler
    /**
     * Only interceptor(...) or initConfig can change this, because the setter is private.
     */
    var mRequestInterceptor: IRequestInterceptor = KoHttpConfig.kInterceptor
        private set

    var mTag: String? = null
        private set
    /**
     * Counts retries already made in executeReal and is compared against getNeedRetryCount.
     */
    var _yetRetryCount: Int = 0
    val _params = HttpParams()
    val _headers = HttpHeaders()

    /**
     * Read by the Job cancellation handler to cancel the in-flight call; executeReal's finally
     * clears it.
     */
    var _callWeakRef: WeakReference<Call>? = null
    /**
     * Strong reference kept so requestFail can be given the last call made.
     */
    private var _call: Call? = null

    abstract fun getApiCode(): String

    /**
     * Runs in the base constructor, so a subclass that itself implements one of these interfaces
     * becomes that collaborator. mGlobalInfoCreator is not overridden this way.
     */
    init {
        initConfig()
    }

    private fun initConfig(): HttpRequest {
        if (this is IRequestHost) {
            mRequestHost = this
        }
        if (this is IRequestClient) {
            mRequestClient = this
        }
        if (this is IRequestCache) {
            mRequestCache = this
        }
        if (this is IRequestHandler) {
            mRequestHandler = this
        }
        if (this is IRequestInterceptor) {
            mRequestInterceptor = this
        }
        return this
    }

    /**
     * Zero means a failure is thrown at once with no retry.
     */
    override fun getNeedRetryCount(): Int {
        return 0
    }

    /**
     * Zero skips the delay at the start of each attempt.
     */
    override fun getDelayMills(): Long {
        return 0
    }

    /**
     * Plain concatenation, so the host and the API path must already agree on the separating
     * slash.
     */
    open fun getRequestUrl(): String {
        return mRequestHost.getHost() + getApi()
    }

    /** 自定义网络配置 */
    fun server(server: Class<out IRequestServer>): HttpRequest {
        // The server class needs an accessible no-argument constructor; reflective failures are
        // rethrown as RuntimeException.
        try {
            return server(server.newInstance())
        } catch (e: InstantiationException) {
            throw RuntimeException(e)
        } catch (e: IllegalAccessException) {
            throw RuntimeException(e)
        }
    }

    /**
     * A null host throws NullPointerException here.
     */
    fun server(host: String?): HttpRequest = server(EasyRequestServer(host!!))

    /**
     * One server object serves as host, client and cache; the handler and interceptor are left
     * unchanged.
     */
    fun server(server: IRequestServer): HttpRequest {
        mRequestHost = server
        mRequestClient = server
        mRequestCache = server
        return this
    }

    /** 更改请求处理器 */
    fun handler(handler: IRequestHandler): HttpRequest {
        mRequestHandler = handler
        return this
    }

    /** 更改拦截器 */
    fun interceptor(interceptor: IRequestInterceptor): HttpRequest {
        mRequestInterceptor = interceptor
        return this
    }

    /** 创建全局请求参数 */
    open fun createGlobalParams(creator: IRequestGlobalInfoCreator): Map<String, String>? {
        return creator.createGlobalParams();
    }

    /** 创建全局请求头 */
    open fun createGlobalHeader(creator: IRequestGlobalInfoCreator): Map<String, String>? {
        return creator.createGlobalHeader();
    }


    /** 发送请求 */
    @WorkerThread
    suspend inline fun <reified R> execute(
        scopeContext: CoroutineContext,
        requestContext: CoroutineContext
    ): R? {
        // The reified R becomes a java Type that keeps generic arguments, so the handler can parse
        // to types like List<Foo>.
        return executeReal(scopeContext, requestContext, getRType<R>())
    }

    @WorkerThread
    suspend fun <R> executeReal(
        scopeContext: CoroutineContext,
        requestContext: CoroutineContext,
        type: Type
    ): R {
        // Because retries call executeReal again, this delay is applied before every attempt, not
        // just the first.
        if (getDelayMills() > 0) {
            delay(getDelayMills())
        }

        var jobHandle: DisposableHandle? = null
        try {

            // The cache is read before the interceptor and parameter steps run, so a hit returns
            // without touching them.
            val resultFromCache = readCacheResult(type)

            if (mRequestCache.getCacheMode() == CacheMode.USE_CACHE_FIRST && KoHttpConfig.kLogEnabled) {
                KoHttpLog.d("execute 缓存 模式是 " +
                        "读取缓存 —> 回调成功 —> 请求网络, 开始请求网络")
            }

            if (resultFromCache != null) {
                //读取缓存成功
                if (KoHttpConfig.kLogEnabled) {
                    KoHttpLog.d("execute 缓存 " +
                            "读取成功 " +
                            "api=${mRequestHost.getHost() + getApi()} " +
                            "d=$resultFromCache")
                }
                // Unchecked cast: the cached object is trusted to match R.
                return resultFromCache as R
            }

            // Called once per attempt, so retries call it again.
            mRequestInterceptor.interceptExecute(this)

            // Global params and headers are merged in before the request-specific prepare steps.
            if (mGlobalInfoCreator != null) {
                _params.putAll(createGlobalParams(mGlobalInfoCreator!!))
                _headers.putAll(createGlobalHeader(mGlobalInfoCreator!!))
            }

            prepareRequestParams(_params)
            prepareRequestHeaders(_headers)

            mRequestInterceptor.interceptArguments(this, _params, _headers)

            // 父 Job 被取消时同时取消正在进行的 call
            jobHandle = scopeContext.job.invokeOnCompletion { e: Throwable? ->
                if (KoHttpConfig.kLogEnabled) {
                    KoHttpLog.d(
                        "execute 父Job完成..取消call.1." +
                                "isCancel=${e is CancellationException} " +
                                "api=${getApi()} e=$e"
                    )
                }
                if (e is CancellationException) {
                    _callWeakRef?.get()?.cancel()
                }
            }
            // The handle is disposed in finally, so the listener does not outlive this attempt.
            return sendRequest(scopeContext, requestContext, type) as R
        } catch (error: Throwable) {
            if (KoHttpConfig.kLogEnabled) {
                KoHttpLog.d(
                    "execute 异常 " +
                            "api=${mRequestHost.getHost() + getApi()} e=$error"
                )
            }

            // Evaluated on every failure, including ones that are retried, but its result is
            // thrown only when no retry follows.
            val finalThrowable = mRequestHandler.requestFail(this, _call, error)
            // With getNeedRetryCount() returning 2, a request can run three times: the first try
            // plus retries at counts 1 and 2. No retry happens once the scope Job is cancelled or
            // completed.
            if (_yetRetryCount < getNeedRetryCount()
                && !scopeContext.job.isCancelled
                && !scopeContext.job.isCompleted
            ) {
                _yetRetryCount++
                if (KoHttpConfig.kLogEnabled) {
                    KoHttpLog.d(
                        "execute 异常 " +
                                "准备请求..已重试=$_yetRetryCount" +
                                " 需要=${getNeedRetryCount()}"
                    )
                }
                // The nested call runs its own finally before this one, so each attempt disposes
                // its own job handle.
                return executeReal(scopeContext, requestContext, type)
            } else {
                throw finalThrowable
            }
        } finally {
            KoHttpLog.d(
                "execute 完成 finally " + "callWeakRef=$_callWeakRef jobHandle=$jobHandle"
            )
            _callWeakRef?.clear()
            _callWeakRef = null
            jobHandle?.dispose()
        }
    }

    /**
     * Blocks the calling thread on call.execute, which is why the callers are marked WorkerThread.
     */
    fun sendRequest(
        scopeContext: CoroutineContext,
        requestContext: CoroutineContext,
        type: Type
    ): Any {
        val request = createRequest(_params, _headers)
        val newRequest = mRequestInterceptor.interceptRequest(this, request)
        val call = mRequestClient.getOkHttpClient().newCall(newRequest)
        // Both references are set before execution, so cancellation and failure handling can reach
        // this call.
        _callWeakRef = WeakReference(call)
        _call = call
        if (KoHttpConfig.kLogEnabled) {
            KoHttpLog.d("开始请求了1..api=${getApi()}")
        }
        // Only IOException is wrapped as KoCallIOException; other exceptions propagate unchanged
        // to executeReal's catch.
        val response = try {
            call.execute()
        } catch (e: IOException) {
            throw KoCallIOException(e.message ?: "", e)
        }
        val newResponse = mRequestInterceptor.interceptResponse(this, response)
        val result = mRequestHandler.requestSuccess(this, call, newResponse, type)
        // The hook runs before the cache write and sees the handler's parsed result.
        onHandlerRequestSuccessAfter(result)

        writeCacheResult(result, newResponse)

        return result
    }

    fun writeCacheResult(result: Any, response: Response) {
        // The stored value is the handler's parsed result together with the intercepted response.
        val cacheMode = mRequestCache.getCacheMode()
        // Every mode but NO_CACHE writes. Write errors are swallowed so a cache problem never
        // fails a request that already succeeded.
        if (cacheMode != CacheMode.NO_CACHE) {
            try {
                val writeResult = mRequestHandler.writeCache(this, response, result)
                if (KoHttpConfig.kLogEnabled) {
                    KoHttpLog.d("execute 写缓存结果 result=$writeResult")
                }
            } catch (e: Throwable) {
                if (KoHttpConfig.kLogEnabled) {
                    KoHttpLog.d("execute 写缓存失败 e=$e")
                }
            }
        }
    }

    /**
     * Only USE_CACHE_ONLY and USE_CACHE_FIRST read. A null return, also under USE_CACHE_ONLY,
     * makes executeReal continue to the network.
     */
    fun readCacheResult(type: Type): Any? {
        val cacheMode = mRequestCache.getCacheMode()
        if (cacheMode == CacheMode.USE_CACHE_ONLY || cacheMode == CacheMode.USE_CACHE_FIRST) {
            return mRequestHandler.readCache(this, type, mRequestCache.getCacheTimeMs())
        }
        return null
    }

    /**
     * typeOf is opted in as experimental stdlib API.
     */
    @OptIn(ExperimentalStdlibApi::class)
    inline fun <reified R> getRType(): Type {
        return typeOf<R>().javaType
    }

    open fun onHandlerRequestSuccessAfter(result: Any) {}

    abstract fun addRequestParams(builder: Request.Builder, params: HttpParams)

    abstract fun getApi(): String

    open fun prepareRequestParams(params: HttpParams) {
    }

    open fun prepareRequestHeaders(headers: HttpHeaders) {
    }

    /**
     * Enum and String values are logged in quotes; other values use toString().
     */
    protected fun printKeyValue(key: String?, value: Any) {
        if (value is Enum<*>) {
            KoHttpLog.printKeyValue(this, key, "\"$value\"")
        } else if (value is String) {
            KoHttpLog.printKeyValue(this, key, "\"$value\"")
        } else {
            KoHttpLog.printKeyValue(this, key, value.toString())
        }
    }

    /** 创建请求 */
    fun createRequest(params: HttpParams, headers: HttpHeaders): Request {
        val requestBuilder = Request.Builder()
        // Under NO_CACHE, OkHttp is also told through Cache-Control not to serve the request from
        // its own cache.
        if (mRequestCache.getCacheMode() == CacheMode.NO_CACHE) {
            requestBuilder.cacheControl(CacheControl.Builder().noCache().build())
        }
        // Headers are added before the subclass writes params into the builder, where it sets the
        // URL, method and body.
        addRequestHeader(requestBuilder, headers)
        addRequestParams(requestBuilder, params)
        return requestBuilder.build()
    }

    /** 添加请求头 */
    protected fun addRequestHeader(requestBuilder: Request.Builder, headers: HttpHeaders) {
        if (headers.isEmpty()) return
        for (headerKey in headers.getKeys()) {
            val headerValue = headers.get(headerKey)
            // OkHttp's addHeader throws IllegalArgumentException for characters it rejects; the
            // pair is then added again with the key and value encoded.
            try {
                requestBuilder.addHeader(headerKey, headerValue)
            } catch (e: IllegalArgumentException) {
                requestBuilder.addHeader(
                    KoHttpUtils.encodeString(headerKey),
                    KoHttpUtils.encodeString(headerValue)
                )
                if (KoHttpConfig.kLogEnabled) {
                    e.printStackTrace()
                }
            }
        }
    }

    /** 产生 LogTag */
    fun generateLogTag(): String {
        // Yields the simple class name plus the identity-style hex hash, for example
        // MyRequest@1b6d3586.
        return javaClass.simpleName + "@" + Integer.toHexString(hashCode())
    }

    /**
     * executeReal and createRequest use mRequestCache directly, so overriding this does not change
     * their cache mode.
     */
    open fun getRequestCache(): IRequestCache {
        return mRequestCache
    }

    fun getRequestParams(): HttpParams = _params

    fun getRequestHeaders(): HttpHeaders = _headers
}
