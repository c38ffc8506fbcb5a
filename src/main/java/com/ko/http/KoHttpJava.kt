/*
 * Java-callable wrappers that run an HttpRequest's executeReal on Dispatchers.IO inside a chosen
 * coroutine scope and pass the result to an optional Consumer. The Type argument is handed
 * straight to executeReal to describe the result type. Each launch adds a fresh SupervisorJob to
 * its context, and the dialog variants show a dialog first and dismiss it when the job completes.
 */
package com.ko.http

import androidx.core.util.Consumer
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import com.ko.http.request.HttpRequest
import com.ko.http.scope.KoHttpGlobalScope
import com.ko.http.scope.ScopeCreateHelper
import com.ko.http.scope.ScopeDialogCreateHelper
import java.lang.reflect.Type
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
 * 仅给java使用
 * 作用域为KoHttpGlobalScope
 */
fun <Res : Any> scopeHttpGlobalJava(
    clazz: Type,
    request: HttpRequest,
    block: Consumer<Res>?
): Job {
    // The SupervisorJob passed here becomes the parent of the launched job in place of the scope's
    // own Job.
    return KoHttpGlobalScope.launch(SupervisorJob()) {
        val result = withContext(Dispatchers.IO) {
            // Inside withContext, coroutineContext is the IO block's context, so both arguments
            // receive that same context.
            request.executeReal<Res>(coroutineContext, coroutineContext, clazz)
        }
        // This runs only if executeReal returns; if it throws, the Consumer is never called.
        block?.accept(result)
    }
}

/**
 * 仅给java使用
 * 作用域为KoHttpDialogScope
 */
fun <Res : Any> FragmentActivity.scopeHttpDialog1Java(
    clazz: Type,
    request: HttpRequest,
    block: Consumer<Res>?
): Job {
    val scope = ScopeDialogCreateHelper.getScopeBindOwner(this, this)
    return scope.launch(SupervisorJob()) {
        scope.showDialog(this)
        val result = withContext(Dispatchers.IO) {
            // The first argument is the helper scope's context and the second is the IO block's
            // context.
            request.executeReal<Res>(scope.coroutineContext, coroutineContext, clazz)
        }
        // invokeOnCompletion fires on success, failure and cancellation alike, so the dialog is
        // dismissed in every case.
        block?.accept(result)
    }.also { it.invokeOnCompletion { scope.dismissDialog() } }
}

/**
 * 仅给java使用
 * 作用域为KoHttpDialogScope
 */
fun <Res : Any> Fragment.scopeHttpDialog1Java(
    clazz: Type,
    request: HttpRequest,
    block: Consumer<Res>?
): Job {
    // requireActivity and viewLifecycleOwner both throw if the fragment is detached or has no view
    // yet.
    val scope = ScopeDialogCreateHelper.getScopeBindOwner(requireActivity(), viewLifecycleOwner)
    return scope.launch(SupervisorJob()) {
        scope.showDialog(this)
        val result = withContext(Dispatchers.IO) {
            request.executeReal<Res>(scope.coroutineContext, coroutineContext, clazz)
        }
        block?.accept(result)
    }.also { it.invokeOnCompletion { scope.dismissDialog() } }
}

/**
 * 仅给java使用
 * 作用域为KoHttpCoroutineScope
 */
fun <Res : Any> LifecycleOwner.scopeHttpLife1Java(
    clazz: Type,
    request: HttpRequest,
    block: Consumer<Res>?
): Job {
    val scope = ScopeCreateHelper.getScopeBindOwner(this)
    return scope.launch(SupervisorJob()) {
        val result = withContext(Dispatchers.IO) {
            request.executeReal<Res>(scope.coroutineContext, coroutineContext, clazz)
        }
        block?.accept(result)
    }
}


/**
 * 仅给java使用
 * 作用域为KoHttpCoroutineScope
 */
fun <Res : Any> Fragment.scopeHttpLife1Java(
    clazz: Type,
    request: HttpRequest,
    block: Consumer<Res>?
): Job {
    val scope = ScopeCreateHelper.getScopeBindOwner(viewLifecycleOwner)
    return scope.launch(SupervisorJob()) {
        val result = withContext(Dispatchers.IO) {
            request.executeReal<Res>(scope.coroutineContext, coroutineContext, clazz)
        }
        block?.accept(result)
    }
}


/**
 * 仅给java使用
 * 在IO线程异步执行请求
 */
fun <Res : Any> CoroutineScope.AsyncJava(
    clazz: Type,
    request: HttpRequest
): Deferred<Res> {
    return async(Dispatchers.IO + SupervisorJob()) {
        // This throws CancellationException before the request starts if the caller's job was
        // already cancelled.
        coroutineContext.ensureActive()
        request.executeReal<Res>(this@AsyncJava.coroutineContext, coroutineContext, clazz)
    }
}
