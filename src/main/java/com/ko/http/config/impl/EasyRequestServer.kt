package com.ko.http.config.impl

import com.ko.http.config.IRequestServer
import com.ko.http.model.CacheMode
import okhttp3.OkHttpClient

/** A server for [host], with no cache and the one OkHttpClient that all of them share. */
class EasyRequestServer(private val host: String) : IRequestServer {
    override fun getHost(): String = host

    override fun getOkHttpClient(): OkHttpClient = client

    override fun getCacheMode(): CacheMode = CacheMode.NO_CACHE

    override fun getCacheTimeMs(): Long = 0

    companion object {
        private val client by lazy { OkHttpClient() }
    }
}
