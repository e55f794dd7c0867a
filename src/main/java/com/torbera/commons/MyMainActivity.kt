/*
 * Abstract activity that publishes the latest live instance and a shared resumed flag through its
 * companion, and launches four pickers (directory tree, one document, several documents, the
 * in-app BrowserActivity) through Activity Result launchers. Each pick method stores its callback
 * in a matching slot on MyApplication.instance before launching; the matching companion handler
 * invokes that slot with the result code and data, then clears it. When launching fails, the pick
 * method invokes the slot with RESULT_CANCELED and null and clears it. A slot holds one callback,
 * so a second pick of the same kind before the first returns replaces it.
 */
package com.torbera.commons

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts

abstract class MyMainActivity : MyActivity() {

    var mainController: MainController? = null

    /**
     * Set in onDestroy, which also lets go of instance when it points at this activity.
     */
    var destroyed: Boolean = false

    /**
     * Registered in field initializers, which run at construction and so before the activity is
     * started, as registerForActivityResult requires; each launcher forwards to the companion
     * handler for its own picker.
     */
    private var browserLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onInternetResult(result = result) }

    private var fileLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onFileResult(result) }

    private var multiFileLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result -> onMultiFileResult(result) }

    private var directoryLauncher:ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->onDirectoryResult(result)}

    /**
     * Writes the companion-level resumed flag, so the value is shared by every instance rather
     * than tracking this one alone.
     */
    fun markResumed() {
        resumed = true
    }

    fun markPaused() {
        resumed = false
    }

    /**
     * Opens the system tree picker, asking for read, write, persistable and prefix URI grants. A
     * missing handler shows a toast and cancels; any other throwable cancels with no toast. With a
     * null callback the slot is still overwritten and cleared, so nothing is notified.
     */
    fun pickDirectory(callback: ((Int, Intent?) -> Unit)? = null) {
        try {
            val intent: Intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
            intent.addCategory(Intent.CATEGORY_DEFAULT)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
            MyApplication.instance.directoryPickerCallback = callback
            try {
                directoryLauncher.launch(intent)
            } catch (e: ActivityNotFoundException) {
                Toasts.show("No app can handle file picking")
                MyApplication.instance.directoryPickerCallback?.invoke(
                    RESULT_CANCELED,
                    null
                )
                MyApplication.instance.directoryPickerCallback = null
            }

        } catch (throwable: Throwable) {
            MyApplication.instance.directoryPickerCallback?.invoke(
                RESULT_CANCELED,
                null
            )
            MyApplication.instance.directoryPickerCallback = null
        }
    }

    /**
     * Single-document variant: any MIME type, openable documents only, and read, write and
     * persistable grants but no prefix grant; failure handling matches pickDirectory.
     */
    fun pickFile(callback: ((Int, Intent?) -> Unit)? = null) {
        try {
            val intent: Intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            MyApplication.instance.filePickerCallback = callback
            try {
                fileLauncher.launch(intent)
            } catch (e: ActivityNotFoundException) {
                Toasts.show("No app can handle file picking")
                MyApplication.instance.filePickerCallback?.invoke(
                    RESULT_CANCELED,
                    null
                )
                MyApplication.instance.filePickerCallback = null
            }

        } catch (throwable: Throwable) {
            MyApplication.instance.filePickerCallback?.invoke(
                RESULT_CANCELED,
                null
            )
            MyApplication.instance.filePickerCallback = null
        }
    }

    /**
     * Starts the in-app BrowserActivity; unlike the other pickers there is no
     * ActivityNotFoundException branch or toast, so every launch failure cancels without a
     * message.
     */
    fun pickFromInternet(callback: ((Int, Intent?) -> Unit)? = null) {
        try {
            val intent = Intent(
                MyApplication.instance,
                BrowserActivity::class.java
            )
            MyApplication.instance.internetPickerCallback = callback
            browserLauncher.launch(intent)
        } catch (throwable: Throwable) {
            MyApplication.instance.internetPickerCallback?.invoke(RESULT_CANCELED, null)
            MyApplication.instance.internetPickerCallback = null
        }
    }

    /**
     * Same as pickFile but with EXTRA_ALLOW_MULTIPLE set and the prefix grant added; the data
     * Intent handed to the callback is whatever the picker returns.
     */
    fun pickMultiFile(callback: ((Int, Intent?) -> Unit)? = null) {
        try {
            val intent: Intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
            intent.type = "*/*"
            intent.addCategory(Intent.CATEGORY_OPENABLE)
            intent.putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                true
            )
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
            intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
            MyApplication.instance.multiFilePickerCallback = callback
            try {
                multiFileLauncher.launch(intent)
            } catch (e: ActivityNotFoundException) {
                Toasts.show("No app can handle file picking")
                MyApplication.instance.multiFilePickerCallback?.invoke(
                    RESULT_CANCELED,
                    null
                )
                MyApplication.instance.multiFilePickerCallback = null
            }

        } catch (throwable: Throwable) {
            MyApplication.instance.multiFilePickerCallback?.invoke(
                RESULT_CANCELED,
                null
            )
            MyApplication.instance.multiFilePickerCallback = null
        }
    }

    /**
     * instance is set only after super.onCreate succeeds; a throw from super is swallowed and
     * leaves instance holding whatever it held before.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            super.onCreate(savedInstanceState)
            instance = this
        }
        catch (throwable: Throwable) {

        }
    }

    /**
     * Marks resumed whether or not restoring succeeded.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        try{
        super.onRestoreInstanceState(savedInstanceState)
        markResumed()
        }
        catch (throwable: Throwable) {
            markResumed()
        }
    }

    override fun onStop() {
        try{
        super.onStop()
        // onStop, onResume and onPause each reassign instance, so the activity that most recently
        // passed through any of them is the one published.
        instance = this
        markPaused()
        }
        catch (throwable: Throwable) {

        }
    }

    override fun onResume() {
        try{
        super.onResume()
        instance = this
        markResumed()
        }
        catch (throwable: Throwable) {

        }
    }

    override fun onPause() {
        try{
        super.onPause()
        instance = this
        markPaused()
        }
        catch (throwable: Throwable) {

        }
    }

    override fun onDestroy() {
        try{
        super.onDestroy()
        // The identity check keeps a newer activity that has already taken over instance from
        // being cleared: if B has set instance, A's onDestroy leaves it as B.
        if (instance === this) instance = null
        destroyed = true
        markPaused()
        }
        catch (throwable: Throwable) {

        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        try {
            super.onSaveInstanceState(outState)
            markPaused()
        } catch (throwable: Throwable) {
            // The retry saves into a new empty Bundle rather than outState, and markPaused runs
            // only if this second attempt succeeds.
            try {
                super.onSaveInstanceState(Bundle())
                markPaused()
            } catch (throwable: Throwable) {

            }
        }
    }

    /**
     * Static state shared by every MyMainActivity: instance is the published activity and resumed
     * is the flag written by markResumed and markPaused; both are volatile so a write on one
     * thread is seen by readers on another.
     */
    companion object {
        @Volatile
        var instance: MyMainActivity? = null

        @Volatile
        var resumed = false

        /**
         * All four handlers follow this pattern: a throw from the callback is swallowed, and the
         * slot is cleared afterwards either way, so a stored callback runs at most once per
         * delivered result.
         */
        private fun onDirectoryResult(result: ActivityResult) {
            try {
                val callback = MyApplication.instance.directoryPickerCallback
                callback?.invoke(
                    result.resultCode,
                    result.data
                )
            }catch (throwable: Throwable) {

            }
            MyApplication.instance.directoryPickerCallback = null
        }

        private fun onFileResult(result: ActivityResult) {
            try {
                val callback = MyApplication.instance.filePickerCallback
                callback?.invoke(
                    result.resultCode,
                    result.data
                )
            }catch (throwable: Throwable) {

            }
            MyApplication.instance.filePickerCallback = null
        }


        private fun onInternetResult(result: ActivityResult) {
            try {
                val callback = MyApplication.instance.internetPickerCallback
                callback?.invoke(
                    result.resultCode,
                    result.data
                )
            }catch (throwable: Throwable) {

            }
            MyApplication.instance.internetPickerCallback = null
        }

        private fun onMultiFileResult(result: ActivityResult) {
            try {
                val callback = MyApplication.instance.multiFilePickerCallback
                callback?.invoke(
                    result.resultCode,
                    result.data
                )
            }
            catch (throwable: Throwable) {

            }
            MyApplication.instance.multiFilePickerCallback = null
        }

    }

}
