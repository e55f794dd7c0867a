package com.torbera.commons

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import fileaccess.UriFileAccess
import filesystem.PickResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The app's strings, settings and dialogs, and the pickers behind the Copy and Download buttons.
 */
object DialogUtils {
    val preferences: SharedPreferences
        get() = MyApplication.instance.getSharedPreferences(MyApplication.instance.packageName + "_preferences", Context.MODE_PRIVATE)

    /** The dialog shown last. */
    @Volatile
    var shown: AlertDialog? = null
        private set

    fun getString(id: Int): String = MyApplication.instance.getString(id)

    /**
     * Shows a dialog over the main activity, from any thread: OK runs [onOk], the cancel button
     * (when [cancelText] is given) only closes it.
     */
    fun showDialog(title: String, content: String, okText: String, cancelText: String? = null, onOk: (suspend () -> Unit)? = null) {
        CoroutineScope(Dispatchers.Main.immediate).launch {
            val activity = MyMainActivity.instance ?: return@launch
            shown = AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(content)
                .setCancelable(false)
                .setPositiveButton(okText) { _, _ -> onOk?.let { MainScope().launch { it() } } }
                .apply { if (cancelText != null) setNegativeButton(cancelText, null) }
                .show()
        }
    }

    fun showConfirmDialog(title: String, message: String, positiveButtonText: String, negativeButtonText: String, onPositive: () -> Unit) =
        showDialog(title, message, positiveButtonText, negativeButtonText) { onPositive() }

    fun onSuccess() = showDialog(getString(R.string.success), getString(R.string.operation_completed_successfully), getString(R.string.ok))

    /**
     * Picks a document to open in [mode]; [callback] gets it, or why there is none.
     */
    fun pickFile(mode: String, callback: (PickResult<UriFileAccess>) -> Unit) {
        Utils.pickMode = mode
        Utils.pickCallback = callback
        MyMainActivity.instance?.pickFile { resultCode, data ->
            MainScope().launch { Utils.onPickFileActivityResult(resultCode, data) }
        }
    }

    /**
     * Picks a file to download in the browser; [callback] gets "res" (whether there is one),
     * "url", "path" (in /ISOs/), "size" and "msg" (why a download could not be taken).
     */
    fun pickDownload(callback: (Map<String, Any?>) -> Unit) {
        MyMainActivity.instance?.pickFromInternet { resultCode, data ->
            val url = data?.getStringExtra(BrowserActivity.URL)
            val name = data?.getStringExtra(BrowserActivity.NAME)
            val ok = resultCode == Activity.RESULT_OK && url != null && name != null
            callback(
                mapOf(
                    "res" to ok,
                    "url" to url,
                    "path" to "/ISOs/$name",
                    "size" to (data?.getLongExtra(BrowserActivity.SIZE, 0L) ?: 0L),
                    "msg" to if (resultCode == Activity.RESULT_OK && !ok) "No download" else ""
                )
            )
        }
    }
}
