/*
 * Turns the result of a document-pick activity into a PickResult and passes it to the callback
 * held in pickCallback. The shared pickMode and pickCallback are read only when the result
 * arrives, so both must be set before the pick is launched. Each branch (canceled, no intent, no
 * URI, failed access check, success) sends its result from a new coroutine on the Main dispatcher.
 * A progress dialog is shown while the access checks run and is dismissed in the finally block.
 */
package com.torbera.commons

import android.app.Activity
import android.content.Intent
import com.google.firebase.crashlytics.FirebaseCrashlytics
import fileaccess.UriFileAccess
import filesystem.FileSystem
import filesystem.PickResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

object Utils {

    /**
     * The mode and the callback of the document pick that runs, set by DialogUtils.pickFile.
     */
    internal var pickMode = "r"
    /**
     * When this is null, no result is delivered for any outcome.
     */
    internal var pickCallback: ((PickResult<UriFileAccess>) -> Unit)? = null

    private fun getAccessMode() = pickMode

    private fun getResultCallback() = pickCallback

    /**
     * Callbacks are launched on new Main-dispatcher scopes rather than called directly, so this
     * function does not wait for them to run.
     */
    suspend fun onPickFileActivityResult(resultCode: Int, data: Intent?) {
        val progressDialog = ProgressDialog.getInstance()
        try {
            if (resultCode != Activity.RESULT_OK) {
                CoroutineScope(Dispatchers.Main).launch {
                    getResultCallback()?.invoke(PickResult(FileSystem.Status.CANCELED))
                }
                // Returning inside try still runs finally, which dismisses the dialog and waits
                // 300 ms even though the dialog was never shown.
                return
            }
            if (data == null) {
                CoroutineScope(Dispatchers.Main).launch {
                    getResultCallback()?.invoke(PickResult(FileSystem.Status.FAILED, message = "No file selected or data is null"))
                }
                return
            }
            try {
                progressDialog.updateDialog(
                    DialogUtils.getString(R.string.loading),
                    DialogUtils.getString(R.string.please_wait)
                )
                // If MyMainActivity.instance is null, the !! throws, the catch below absorbs it,
                // and the pick is handled without the dialog.
                progressDialog.awaitShow(MyMainActivity.instance!!.supportFragmentManager, null)
            } catch (e: Throwable) {
                // The progress dialog is optional; the picked file is handled without it
            }

            // Only the first clipData item is used when data.data is null; an empty clipData gives
            // null and leads to the "No file selected" branch.
            val uri = data.data ?: (data.clipData?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri)
            if (uri != null) {
                val context = MyApplication.instance
                context.persistUriAccess(data, uri)
                try {
                    // With "r" only canRead is required, and with "rw" both canRead and canWrite
                    // are required; any other mode string skips both checks.
                    val readOnly = (getAccessMode() == "r")
                    val readWrite = (getAccessMode() == "rw")

                    val access = UriFileAccess(context, uri, getAccessMode())

                    if (!access.canRead() && (readWrite || readOnly)) {
                        throw SecurityException("File cannot be read")
                    }
                    if (!access.canWrite() && readWrite) {
                        throw SecurityException("File cannot be written")
                    }
                    CoroutineScope(Dispatchers.Main).launch {
                        getResultCallback()?.invoke(PickResult(FileSystem.Status.SUCCESS, data = access))
                    }
                } catch (t: Throwable) {
                    // The exception is recorded in Crashlytics, and its message, or a default one,
                    // goes to the callback.
                    FirebaseCrashlytics.getInstance().recordException(t)
                    CoroutineScope(Dispatchers.Main).launch {
                        getResultCallback()?.invoke(PickResult(FileSystem.Status.FAILED, message = t.message ?: "An error occurred"))
                    }
                }
            } else {
                CoroutineScope(Dispatchers.Main).launch {
                    getResultCallback()?.invoke(PickResult(FileSystem.Status.FAILED, message = "No file selected"))
                }
            }
        } catch (e: Throwable) {
            // Catches failures outside the inner try, such as those from persistUriAccess.
            FirebaseCrashlytics.getInstance().recordException(e)
            CoroutineScope(Dispatchers.Main).launch {
                getResultCallback()?.invoke(PickResult(FileSystem.Status.FAILED, message = e.message ?: "An error occurred"))
            }
        } finally {
            try {
                progressDialog.awaitDismiss()
                delay(300.milliseconds)
            } catch (e: Throwable) {
                // Failures while closing the dialog are ignored
            }
        }
    }

}
