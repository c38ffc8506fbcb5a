package com.ko.http.scope

import com.ko.http.tools.KoHttpLog
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/** Logs a failed request, so that it leaves its scope and the app running. */
internal val logFailure = CoroutineExceptionHandler { _, error ->
    KoHttpLog.d("request failed e=$error")
}

/** The app's scope: requests in it run until they end, with callbacks on the main thread. */
object KoHttpGlobalScope : CoroutineScope {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main + logFailure
}
