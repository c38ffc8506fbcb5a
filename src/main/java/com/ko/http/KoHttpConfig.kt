package com.ko.http

import com.ko.http.config.IRequestGlobalInfoCreator
import com.ko.http.config.IRequestHandler
import com.ko.http.config.IRequestInterceptor
import com.ko.http.config.IRequestServer

/** The defaults of every request; an app sets kServer and kHandler before its first request. */
object KoHttpConfig {
    lateinit var kServer: IRequestServer
    lateinit var kHandler: IRequestHandler
    var kGlobalInfoCreator: IRequestGlobalInfoCreator? = null
    var kInterceptor: IRequestInterceptor = object : IRequestInterceptor {}
    var kLogEnabled: Boolean = false
}
