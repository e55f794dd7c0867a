package com.torbera.multiosusb

import filesystem.CopyTask
import filesystem.PickResult
import com.torbera.commons.DialogUtils
import com.torbera.commons.MyApplication
import com.torbera.commons.R
import fileaccess.UriFileAccess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MultiOSFragment {
    private suspend fun copyIsoResultHandler(
        r: filesystem.PickResult<Unit>,
        u: fileaccess.UriFileAccess,
        w: filesystem.CopyTask
    ) {
        // Launched on a fresh main-thread scope and not awaited, so the status handling below runs
        // without waiting for the reset.
        MainScope().launch {
            resetLoadingState()
        }
        // Only SUCCESS and CANCELED close u here; on ERROR_EXIST the dialog's confirm action takes
        // over, and any other status leaves u open.
        if (r.status == CopyTask.Status.SUCCESS) {
            u.close()
        } else if (r.status == CopyTask.Status.ERROR_EXIST) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.error),
                DialogUtils.getString(R.string.file_already_exist_replace_it),
                DialogUtils.getString(R.string.ok),
                DialogUtils.getString(R.string.cancel),
                { deleteIsoContinuation(w, u, r) },
            )

        } else if (r.status == CopyTask.Status.CANCELED) {
            // Closing runs on the IO dispatcher so it stays off the caller's thread.
            withContext(Dispatchers.IO) {
                closeIsoContinuation(w, u)
            }
        }
    }

    private suspend fun resetLoadingState() {
    }

    private suspend fun deleteIsoContinuation(
        w: filesystem.CopyTask,
        u: fileaccess.UriFileAccess,
        r: filesystem.PickResult<Unit>
    ) {
    }

    private suspend fun closeIsoContinuation(w: filesystem.CopyTask, u: fileaccess.UriFileAccess) {
        u.close()
    }

    private suspend fun deleteThenCopyHandler(
        w: filesystem.CopyTask,
        s: String,
        sourceUri: String,
        size: Long,
        r: filesystem.PickResult<Unit>
    ) {
        val r2 = w.delete(s)
        if (r2.status != CopyTask.Status.SUCCESS) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.error),
                DialogUtils.getString(R.string.can_not_delete_file) + "\n" + r.message,
                DialogUtils.getString(R.string.ok),
            )
        } else {
            // Download starts only after the existing file was deleted; a failed delete stops at
            // the dialog.
            callStartDownload(w, sourceUri, s, size)
        }
    }

    private suspend fun downloadProgressReset() {
        viewModel.isBusy.value = false
    }

    private suspend fun fileDeleteHandler(w: filesystem.CopyTask, s: String) {
        w.delete(s)
    }

    private suspend fun usbAvailabilityHandler(r: Boolean) {
        // Reload the UI only when the availability actually changed
        if (MyApplication.AppState.instance.usbAvailable.value != r) {
            MyApplication.AppState.instance.usbAvailable.value = r
            callLoadUI(r)
        }

        // Covers an unchanged availability with an empty view; if both hold, loading runs twice.
        // Throws if tvMultiOSInPackage was never assigned.
        if (tvMultiOSInPackage.text.isEmpty()) {
            callLoadUI(r)
        }
    }

    private suspend fun callLoadUI(r: Boolean) {
    }

    private suspend fun callStartDownload(
        w: filesystem.CopyTask,
        s: String,
        sourceUri: String,
        size: Long
    ) {
    }

    private lateinit var tvMultiOSInPackage: android.widget.TextView
}
