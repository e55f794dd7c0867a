package com.torbera.commons

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.MutableLiveData
import com.google.firebase.FirebaseApp

class MyApplication : Application() {

    /**
     * The callbacks of the pickers that run, one of each kind; MyMainActivity calls each once and
     * clears it.
     */
    var directoryPickerCallback: ((Int, Intent?) -> Unit)? = null
    var filePickerCallback: ((Int, Intent?) -> Unit)? = null
    var internetPickerCallback: ((Int, Intent?) -> Unit)? = null
    var multiFilePickerCallback: ((Int, Intent?) -> Unit)? = null

    override fun onCreate() {
        super.onCreate()
        instance = this
        FirebaseApp.initializeApp(this)
    }

    /**
     * The context that the app's activities run in.
     */
    fun wrapContext(context: Context): Context = ContextWrapper(context)

    /**
     * Keeps the grants the picker gave on [uri] across restarts; a document that grants none to
     * keep is used for this run only.
     */
    fun persistUriAccess(data: Intent, uri: Uri) {
        try {
            contentResolver.takePersistableUriPermission(
                uri, data.flags and (Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            )
        } catch (e: SecurityException) {
        }
    }

    /**
     * The state that the screens share: whether a job runs (false until one starts), the drive's
     * last known availability, and the view that shows a job's progress.
     */
    class AppModel {
        val isProcessing = MutableLiveData(false)
        val usbAvailable = MutableLiveData<Boolean>()
        val progressFragment = ProgressFragment()

        /** Leaves the main screen. */
        fun goBack() {
            MyMainActivity.instance?.finish()
        }

        companion object {
            val instance = AppModel()
        }
    }

    companion object {
        lateinit var instance: MyApplication
    }
}
