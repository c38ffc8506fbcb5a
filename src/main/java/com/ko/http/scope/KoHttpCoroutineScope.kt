/*
 * Ties a coroutine scope to a lifecycle owner. Constructing it registers it as an observer.
 * ON_DESTROY unregisters it and cancels its SupervisorJob, which cancels every child. Children
 * default to the main dispatcher, and uncaught failures go to logFailure. ScopeCreateHelper builds
 * a new scope on each call, so each request gets its own observer.
 */
package com.ko.http.scope

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/** A scope on the main thread that is cancelled when [owner] is destroyed. */
open class KoHttpCoroutineScope(private val owner: LifecycleOwner) : CoroutineScope, LifecycleEventObserver {
    override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.Main + logFailure

    init {
        owner.lifecycle.addObserver(this)
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            owner.lifecycle.removeObserver(this)
            cancel()
        }
    }

    fun startLaunch(block: suspend CoroutineScope.() -> Unit): Job = launch(block = block)
}

object ScopeCreateHelper {
    fun getScopeBindOwner(owner: LifecycleOwner): KoHttpCoroutineScope = KoHttpCoroutineScope(owner)
}
