package com.ko.http.config

import com.ko.http.model.CacheMode
import com.ko.http.model.HttpHeaders
import com.ko.http.model.HttpParams
import com.ko.http.request.HttpRequest
import java.lang.reflect.Type
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

interface IRequestHost {
    fun getHost(): String
}

interface IRequestClient {
    fun getOkHttpClient(): OkHttpClient
}

interface IRequestCache {
    fun getCacheMode(): CacheMode

    fun getCacheTimeMs(): Long
}

/** Host, client and cache of a request in one. */
interface IRequestServer : IRequestHost, IRequestClient, IRequestCache

interface IRequestOther {
    fun getNeedRetryCount(): Int

    fun getDelayMills(): Long
}

/** Parameters and headers that every request sends. */
interface IRequestGlobalInfoCreator {
    fun createGlobalParams(): Map<String, String>?

    fun createGlobalHeader(): Map<String, String>?
}

interface IRequestHandler {
    /** Turns the response into the caller's [type]. */
    fun requestSuccess(request: HttpRequest, call: Call, response: Response, type: Type): Any

    /** Sees every failure; the returned throwable is thrown after the last attempt. */
    fun requestFail(request: HttpRequest, call: Call?, error: Throwable): Throwable

    /** A cached result no older than [cacheTimeMs], or null. */
    fun readCache(request: HttpRequest, type: Type, cacheTimeMs: Long): Any?

    fun writeCache(request: HttpRequest, response: Response, result: Any): Boolean
}

/** Each step may change the request; by default none does. */
interface IRequestInterceptor {
    fun interceptExecute(request: HttpRequest) {}

    fun interceptArguments(request: HttpRequest, params: HttpParams, headers: HttpHeaders) {}

    fun interceptRequest(request: HttpRequest, okRequest: Request): Request = okRequest

    fun interceptResponse(request: HttpRequest, response: Response): Response = response
}
