/*
 * Checks each launching helper against a real FragmentActivity under Robolectric. Dialog helpers
 * show a dialog while the call is in flight and dismiss it after success or failure. Lifecycle
 * helpers deliver results while the owner lives and cancel calls in flight when it is destroyed,
 * and the async-scope helpers do the same for awaited Async calls. Global requests must call back
 * on the main thread, and concurrent Async calls each get their own result. Kotlin and Java
 * variants share their assertions through function parameters.
 */
package com.ko.http

import android.os.Bundle
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.util.Consumer
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ko.http.exception.KoCallIOException
import com.ko.http.request.HttpRequest
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

/**
 * Gives the fragment a view, so viewLifecycleOwner exists for the fragment helpers.
 */
class ViewFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(requireContext())
}

@RunWith(RobolectricTestRunner::class)
class KoHttpScopeTest : KoHttpTestBase() {
    /**
     * setup() drives the activity to resumed, so the helpers bind to a live owner.
     */
    private val controller: ActivityController<FragmentActivity> =
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
    private val activity = controller.get()
    private val results = mutableListOf<String>()

    /**
     * commitNow attaches the fragment and creates its view before returning, so requireActivity
     * and viewLifecycleOwner work right away.
     */
    private fun addFragment(): Fragment = ViewFragment().also {
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow()
    }

    /**
     * Removing the fragment destroys its view, which ends the view lifecycle that the fragment
     * helpers bind to.
     */
    private fun removeFragment(fragment: Fragment) =
        activity.supportFragmentManager.beginTransaction().remove(fragment).commitNow()

    /** A dialog shows while each request is in flight, and is gone once it succeeds or fails. */
    private fun assertDialogWhileInFlight(
        kotlinCall: (HttpRequest, (String) -> Unit) -> Job,
        javaCall: (HttpRequest, Consumer<String>) -> Job
    ) {
        // The Kotlin call succeeds after a second, while the Java call hits slow-fail, which waits
        // a second and then answers 500. So only /slow reaches results and exactly one failure is
        // recorded.
        val calls = listOf({ kotlinCall(TestRequest("slow")) { results += it } }, { javaCall(TestRequest("slow-fail")) { results += it } })
        for (call in calls) {
            val job = call()
            // Runs the main looper so the launched coroutine starts and shows its dialog.
            idle()
            val dialog = ShadowDialog.getLatestDialog()
            assertTrue(dialog.isShowing)
            // Waits for the job and for the dismissal, which dismissDialog sends through
            // runOnUiThread.
            waitUntil { job.isCompleted && !dialog.isShowing }
        }
        assertEquals(listOf("/slow"), results)
        assertEquals("HTTP 500", handler.failures.single().message)
    }

    /** A result arrives while the owner lives; destroying it cancels the calls in flight. */
    private fun assertBoundToLifecycle(
        kotlinCall: (HttpRequest, (String) -> Unit) -> Job,
        javaCall: (HttpRequest, Consumer<String>) -> Job,
        destroy: () -> Unit
    ) {
        kotlinCall(TestRequest("kotlin")) { results += it }
        javaCall(TestRequest("java")) { results += it }
        // Both quick requests finish before the slow ones start, so the later cancellation can
        // only hit slow calls.
        waitUntil { results.size == 2 }
        kotlinCall(TestRequest("slow")) { results += it }
        javaCall(TestRequest("slow")) { results += it }
        // Four server requests mean both slow calls are in flight before the owner is destroyed.
        waitUntil { server.requestCount == 4 }
        destroy()
        // Each cancelled call reaches the handler's requestFail; the test expects two, both
        // KoCallIOException.
        waitUntil { handler.failures.size == 2 }
        assertTrue(handler.failures.all { it is KoCallIOException })
        // Lets any late callback run, so the final check shows that neither slow result was
        // delivered.
        idle()
        assertEquals(setOf("/kotlin", "/java"), results.toSet())
    }

    /** Requests awaited in the bound scope come back; destroying the owner cancels it. */
    private fun assertAsyncBound(start: (suspend CoroutineScope.() -> Unit) -> CoroutineScope, destroy: () -> Unit) {
        // Async's receiver is the coroutine launched in the bound scope, so destroying the owner
        // cancels it.
        start { results += Async<String>(TestRequest("async")).await() }
        waitUntil { results.size == 1 }
        val scope = start { results += Async<String>(TestRequest("slow")).await() }
        waitUntil { server.requestCount == 2 }
        destroy()
        waitUntil { handler.failures.size == 1 }
        assertFalse(scope.isActive)
        assertTrue(handler.failures.single() is KoCallIOException)
        idle()
        assertEquals(listOf("/async"), results)
    }

    @Test
    fun globalRequestsCallBackOnTheMainThread() {
        // The result is added only on the main thread, so a callback on another thread would make
        // the wait time out.
        scopeHttpGlobal<String>(TestRequest("kotlin")) {
            if (Looper.myLooper() == Looper.getMainLooper()) results += it
        }
        scopeHttpGlobalJava(String::class.java, TestRequest("java"), Consumer<String> {
            if (Looper.myLooper() == Looper.getMainLooper()) results += it
        })
        // With no block the request still runs; it is the third server request, and its job
        // completing is part of the wait.
        val withoutBlock = scopeHttpGlobal<String>(TestRequest("silent"))
        waitUntil { results.size == 2 && withoutBlock.isCompleted }
        assertEquals(setOf("/kotlin", "/java"), results.toSet())
        assertEquals(3, server.requestCount)
    }

    @Test
    fun activityDialogRequests() = assertDialogWhileInFlight(
        { request, block -> activity.scopeHttpDialog1(request, block) },
        { request, block -> activity.scopeHttpDialog1Java(String::class.java, request, block) })

    @Test
    fun fragmentDialogRequests() {
        val fragment = addFragment()
        assertDialogWhileInFlight(
            { request, block -> fragment.scopeHttpDialog1(request, block) },
            { request, block -> fragment.scopeHttpDialog1Java(String::class.java, request, block) })
    }

    @Test
    fun lifecycleOwnerRequests() = assertBoundToLifecycle(
        { request, block -> activity.scopeHttpLife1(request, block) },
        { request, block -> activity.scopeHttpLife1Java(String::class.java, request, block) },
        { controller.pause().stop().destroy() })

    @Test
    fun fragmentViewRequests() {
        val fragment = addFragment()
        assertBoundToLifecycle(
            { request, block -> fragment.scopeHttpLife1(request, block) },
            { request, block -> fragment.scopeHttpLife1Java(String::class.java, request, block) },
            { removeFragment(fragment) })
    }

    @Test
    fun lifecycleOwnerAsyncScope() = assertAsyncBound({ activity.scopeHttpAsync(it) }, { controller.pause().stop().destroy() })

    @Test
    fun fragmentAsyncScope() {
        val fragment = addFragment()
        assertAsyncBound({ fragment.scopeHttpAsync(it) }, { removeFragment(fragment) })
    }

    @Test
    fun requestsStartedTogetherAreAwaitedEachWithItsOwnResult() = runBlocking {
        val slow = Async<String>(TestRequest("slow"))
        val quick = AsyncJava<String>(String::class.java, TestRequest("quick"))
        assertEquals("/quick", quick.await())
        assertEquals("/slow", slow.await())
    }
}
