/*
 * A non-cancelable DialogFragment that delegates every update to a ProgressState, which keeps the
 * values while the fragment's view comes and goes. A volatile showing flag filters repeated show
 * and dismiss calls at once, on the calling thread. The fragment transactions themselves are
 * posted to the main thread. The await variants also run the pending transactions, so the caller
 * resumes once the dialog is really added or removed. getInstance hands out one shared dialog per
 * main activity instance.
 */
package com.torbera.commons

import android.os.Bundle
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The loading and progress dialog. show() and dismiss() may be called from any thread; showing a
 * dialog that shows already, or dismissing one that doesn't, does nothing.
 */
class ProgressDialog(private val state: ProgressState = ProgressState()) :
    DialogFragment(R.layout.progress_view), ProgressDialogFragmentInterface by state {

    /**
     * Set before the transaction is posted, so a second show from another thread is dropped at
     * once.
     */
    @Volatile
    private var showing = false

    init {
        isCancelable = false
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Handing the view to the state redraws the values it kept.
        state.view = view
    }

    override fun onDestroyView() {
        state.view = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Clearing here lets a dialog destroyed by the system be shown again.
        showing = false
        super.onDestroy()
    }

    override fun show(manager: FragmentManager, tag: String?) {
        if (showing) return
        showing = true
        CoroutineScope(Dispatchers.Main.immediate).launch {
            try {
                super.show(manager, tag)
            } catch (e: IllegalStateException) {
                showing = false
            }
        }
    }

    override fun dismiss() {
        if (!showing) return
        showing = false
        // Dismissing this way does not throw after the host has saved its state.
        CoroutineScope(Dispatchers.Main.immediate).launch { super.dismissAllowingStateLoss() }
    }

    suspend fun awaitShow(manager: FragmentManager, tag: String?) = withContext(Dispatchers.Main) {
        show(manager, tag)
        manager.executePendingTransactions()
    }

    suspend fun awaitDismiss() = withContext(Dispatchers.Main) {
        dismiss()
        if (isAdded) parentFragmentManager.executePendingTransactions()
    }

    companion object {
        private var shared: ProgressDialog? = null
        private var owner: MyMainActivity? = null

        fun newInstance() = ProgressDialog()

        /** The dialog that the loading steps of the main activity share. */
        @Synchronized
        fun getInstance(): ProgressDialog {
            // When the main activity instance changes, a fresh dialog replaces the one made for
            // the previous instance.
            if (shared == null || owner !== MyMainActivity.instance) {
                shared = ProgressDialog()
                owner = MyMainActivity.instance
            }
            return shared!!
        }
    }
}
