/*
 * Top-level extension functions that run an HttpRequest in a coroutine, each resolving the reified
 * Res type and passing it to executeReal on Dispatchers.IO before handing the result to a callback
 * or Deferred. They differ in the scope used: a global scope, a scope bound to a lifecycle owner,
 * or a dialog-aware scope that also shows and dismisses a dialog. The launched work is given its
 * own SupervisorJob instead of the scope's Job as parent, so one failing request does not cancel
 * sibling requests.
 */
package com.ko.http

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.ko.http.request.HttpRequest
import com.ko.http.scope.KoHttpGlobalScope
import com.ko.http.scope.ScopeCreateHelper
import com.ko.http.scope.ScopeDialogCreateHelper
import kotlin.reflect.javaType
import kotlin.reflect.typeOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 全球域内请求
 */
@KoHttpMarker
inline fun <reified Res> scopeHttpGlobal(
    request: HttpRequest,
    noinline block: ((Res) -> Unit)? = null
): Job {
    return KoHttpGlobalScope.launch(SupervisorJob()) {
        val result = withContext(Dispatchers.IO) {
            // typeOf with reified Res keeps generic arguments such as List<Item> in the Java Type
            // handed to executeReal.
            request.executeReal<Res>(this.coroutineContext, coroutineContext, typeOf<Res>().javaType)
        }
        // The callback runs after withContext returns, back on the launching context rather than
        // on the IO dispatcher.
        block?.invoke(result)
    }
}

/**
 * 宿主销毁，全部销毁
 */
@KoHttpMarker
inline fun <reified Res> FragmentActivity.scopeHttpDialog1(
    request: HttpRequest,
    noinline block: (Res) -> Unit
): Job {
    val scope = ScopeDialogCreateHelper.getScopeBindOwner(this, this)
    return scope.launch(SupervisorJob()) {
        // The dialog is shown before the request starts.
        scope.showDialog(this)
        val result = withContext(Dispatchers.IO) {
            // The first context is the owner-bound scope's and the second is the IO block's own
            // context.
            request.executeReal<Res>(scope.coroutineContext, coroutineContext, typeOf<Res>().javaType)
        }
        block.invoke(result)
    }.apply {
        // Completion handlers fire on success, failure or cancellation, so the dialog is dismissed
        // in every case.
        invokeOnCompletion {
            scope.dismissDialog()
        }
    }
}

/**
 * 宿主结束时调用，全部销毁
 */
@KoHttpMarker
inline fun <reified Res> Fragment.scopeHttpDialog1(
    request: HttpRequest,
    noinline block: ((Res) -> Unit)? = null
): Job {
    // requireActivity and viewLifecycleOwner throw if the fragment is detached or its view has not
    // been created, so this must be called between onViewCreated and onDestroyView.
    val scope = ScopeDialogCreateHelper.getScopeBindOwner(this.requireActivity(), this.viewLifecycleOwner)
    return scope.launch(SupervisorJob()) {
        scope.showDialog(this)
        val result = withContext(Dispatchers.IO) {
            request.executeReal<Res>(scope.coroutineContext, coroutineContext, typeOf<Res>().javaType)
        }
        block?.invoke(result)
    }.apply {
        invokeOnCompletion {
            scope.dismissDialog()
        }
    }
}

/**
 * 宿主结束时销毁
 */
@KoHttpMarker
fun LifecycleOwner.scopeHttpAsync(
    block: suspend CoroutineScope.() -> Unit
): CoroutineScope {
    return ScopeCreateHelper.getScopeBindOwner(this)
        .also {
            it.startLaunch(block)
        }
}

/**
 * 生命周期内请求
 */
@KoHttpMarker
inline fun <reified Res> LifecycleOwner.scopeHttpLife1(
    request: HttpRequest,
    noinline block: ((Res) -> Unit)? = null
): Job {
    val scope = ScopeCreateHelper.getScopeBindOwner(this)
    return scope.launch(SupervisorJob()) {
        val result = withContext(Dispatchers.IO) {
            request.executeReal<Res>(scope.coroutineContext, coroutineContext, typeOf<Res>().javaType)
        }
        block?.invoke(result)
    }
}

/**
 * 宿主结束时调用，全部销毁
 */
@KoHttpMarker
inline fun <reified Res> Fragment.scopeHttpLife1(
    request: HttpRequest,
    noinline block: (Res) -> Unit
): Job {
    // Binding to the view's lifecycle rather than the fragment's lifecycle.
    val scope = ScopeCreateHelper.getScopeBindOwner(this.viewLifecycleOwner)
    return scope.launch(SupervisorJob()) {
        val result = withContext(Dispatchers.IO) {
            request.executeReal<Res>(scope.coroutineContext, coroutineContext, typeOf<Res>().javaType)
        }
        block.invoke(result)
    }
}

/**
 * 使用onViewCreated生命周期
 */
@KoHttpMarker
fun Fragment.scopeHttpAsync(
    block: suspend CoroutineScope.() -> Unit
): CoroutineScope {
    return ScopeCreateHelper.getScopeBindOwner(viewLifecycleOwner)
        .also {
            it.startLaunch(block)
        }
}

/**
 * 异步请求
 */
@KoHttpMarker
inline fun <reified Res> CoroutineScope.Async(
    request: HttpRequest
): Deferred<Res> {
    // With a separate SupervisorJob, a failure stays in the returned Deferred until await instead
    // of cancelling the receiver scope.
    return async(Dispatchers.IO + SupervisorJob()) {
        // Throws CancellationException before the request if this job is already cancelled.
        coroutineContext.ensureActive()
        request.executeReal<Res>(this@Async.coroutineContext, coroutineContext, typeOf<Res>().javaType)
    }
}
