package com.ko.http.scope

import android.app.Dialog
import android.widget.ProgressBar
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel

/** A [KoHttpCoroutineScope] that shows a loading dialog on [activity] while a request runs. */
class KoHttpDialogScope(private val activity: FragmentActivity, owner: LifecycleOwner) :
    KoHttpCoroutineScope(owner) {
    private var dialog: Dialog? = null

    /** Shows the dialog; cancelling it cancels [scope]. */
    fun showDialog(scope: CoroutineScope) {
        dialog = Dialog(activity).apply {
            setContentView(ProgressBar(activity))
            setOnCancelListener { scope.cancel() }
            show()
        }
    }

    fun dismissDialog() {
        activity.runOnUiThread { dialog?.dismiss() }
    }
}

object ScopeDialogCreateHelper {
    fun getScopeBindOwner(activity: FragmentActivity, owner: LifecycleOwner): KoHttpDialogScope =
        KoHttpDialogScope(activity, owner)
}
