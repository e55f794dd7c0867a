/*
 * Keeps at most one current task per kind (copy, install, maintenance, download) in shared
 * singleton fields. Each launcher first builds a task object from its arguments and stores it in a
 * field, then calls a runner that takes no task argument, passes the runner's PickResult to
 * onFinish, and finally clears the field. Because of this order, a task field is non-null only
 * while its run is in progress.
 */
package app.copy.progress

import androidx.documentfile.provider.DocumentFile
import com.torbera.commons.ProgressDialogFragmentInterface
import filesystem.FileSystem
import filesystem.PickResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import device.Drive
import supportedos.SupportedDrive

/**
 * The fields are shared by every caller because this is a Kotlin object. A new launch of the same
 * kind replaces the stored task.
 */
object ProcessManager {
    @Volatile
    var copyTask: CopyTask? = null

    @Volatile
    var installTask: InstallTask? = null

    @Volatile
    var maintenanceTask: MaintenanceTask? = null

    @Volatile
    var downloadTask: DownloadTask? = null

    /**
     * isSupported reports whether the task's drive is a SupportedDrive.
     */
    abstract class ProcessTask {
        abstract val isSupported: Boolean
        abstract var listener: ProgressDialogFragmentInterface?
    }

    class CopyTask : ProcessTask() {
        var operation: FileSystem? = null
        var sourceFile: DocumentFile? = null
        var destinationFile: DocumentFile? = null
        var srcPath: String? = null
        var dstPath: String? = null
        var overwrite: Boolean = true
        override var listener: ProgressDialogFragmentInterface? = null
        /**
         * A null operation or a null drive counts as supported. A drive that is not a
         * SupportedDrive gives false.
         */
        private val supported
            get() = operation?.getDrive().let { drive ->
                if (drive != null) drive is SupportedDrive else true
            }
        override val isSupported: Boolean
            get() = supported
    }

    class InstallTask : ProcessTask() {
        var source: Drive? = null
        /**
         * Here a null source gives false, because null is never a SupportedDrive. This differs
         * from the copy and download rule.
         */
        private val supported get() = source is SupportedDrive
        var state: FileSystem.Status? = null
        var message: String? = null
        var confirmed: Boolean? = null
        var cancelled: Boolean? = null
        var progress: Long? = null
        override var listener: ProgressDialogFragmentInterface? = null
        override val isSupported: Boolean
            get() = supported
    }

    class MaintenanceTask : ProcessTask() {
        var source: Drive? = null
        /**
         * launchUpdate and launchClean default source to null, so their task reports isSupported
         * false unless a SupportedDrive is passed.
         */
        private val supported get() = source is SupportedDrive
        override var listener: ProgressDialogFragmentInterface? = null
        var align: Boolean = true
        var start: Long = 0L
        override val isSupported: Boolean
            get() = supported
    }

    class DownloadTask : ProcessTask() {
        var operation: FileSystem? = null
        var url: String? = null
        var path: String? = null
        var size: Long? = null
        override var listener: ProgressDialogFragmentInterface? = null
        /**
         * Uses the same rule as CopyTask: there is no drive, or the drive is a SupportedDrive.
         */
        private val supported
            get() = operation?.getDrive().let { drive ->
                drive == null || drive is SupportedDrive
            }
        override val isSupported: Boolean
            get() = supported
    }

    /**
     * The caller suspends only until startLongProcess returns. onFinish then runs in a separate
     * coroutine, so this function can return before onFinish completes.
     */
    suspend fun launchInstall(source: Drive, align: Boolean = true, start: Long = 0L, listener: ProgressDialogFragmentInterface? = null, onFinish: (suspend (PickResult<Unit>?) -> Unit)?) {
        maintenanceTask = MaintenanceTask().apply { this.source = source; this.align = align; this.start = start; this.listener = listener }
        launchMultiOs("install", onFinish)
    }

    suspend fun launchDownload(operation: FileSystem, url: String, path: String, size: Long, listener: ProgressDialogFragmentInterface? = null, onFinish: (suspend (PickResult<Unit>?) -> Unit)?) {
        // The whole run, including onFinish, happens inside withContext, so the caller resumes
        // only after onFinish returns or the failure is reported.
        withContext(Dispatchers.IO) {
            downloadTask = DownloadTask().apply {
                this.operation = operation
                this.url = url
                this.path = path
                this.size = size
                this.listener = listener
            }
            // result stays null until runDownload returns, and the catch block uses it to tell
            // where the exception came from.
            var result: PickResult<Unit>? = null
            try {
                result = MultiOsRunner.runDownload()
                onFinish?.invoke(result)
                downloadTask = null
            } catch (e: Exception) {
                e.printStackTrace()
                // A null exception message becomes "Unknown error", so onFinish always gets a
                // message. A download that ended was already reported, even if onFinish threw.
                if (result == null) onFinish?.invoke(PickResult(FileSystem.Status.FAILED, message = e.message ?: "Unknown error"))
                // The field is cleared on both paths, so a failed download does not leave a stale
                // task behind.
                downloadTask = null
            }
        }
    }

    /**
     * Update and clean keep the MaintenanceTask defaults: align true and start 0.
     */
    suspend fun launchUpdate(source: Drive? = null, listener: ProgressDialogFragmentInterface? = null, onFinish: (suspend (PickResult<Unit>?) -> Unit)?) {
        maintenanceTask = MaintenanceTask().apply { this.source = source; this.listener = listener }
        launchMultiOs("update", onFinish)
    }

    suspend fun launchClean(source: Drive? = null, listener: ProgressDialogFragmentInterface? = null, onFinish: (suspend (PickResult<Unit>?) -> Unit)?) {
        maintenanceTask = MaintenanceTask().apply { this.source = source; this.listener = listener }
        launchMultiOs("clean", onFinish)
    }

    /**
     * title names the process for startLongProcess, and the callers pass "install", "update" or
     * "clean".
     */
    private suspend fun launchMultiOs(title: String?, onFinish: (suspend (PickResult<Unit>?) -> Unit)?) {
        val result = LongProcessStarter.startLongProcess(title)
        CoroutineScope(Dispatchers.IO).launch {
            onFinish?.invoke(result)
            // The field is cleared only after onFinish returns. If onFinish throws, this line is
            // skipped and maintenanceTask stays set.
            maintenanceTask = null
        }
    }

    /**
     * The function is not suspending and returns at once. A null overwrite becomes true.
     */
    fun launchCopyDocumentFileToFile(mFileSystem: FileSystem, mDocumentFile: DocumentFile, mDstPath: String, overwrite: Boolean?, listener: ProgressDialogFragmentInterface? = null, onFinish: (suspend (PickResult<Unit>?) -> Unit)?) {
        copyTask = CopyTask().apply {
            operation = mFileSystem
            sourceFile = mDocumentFile
            destinationFile = null
            srcPath = null
            dstPath = mDstPath
            this.listener = listener
            this.overwrite = overwrite ?: true
        }
        // The coroutine's scope is created here, so it is not tied to the caller's lifecycle.
        CoroutineScope(Dispatchers.IO).launch {
            val result = SpeedTracker.runLongProcess("copyDocumentFileToFile")
            onFinish?.invoke(result)
            copyTask = null
            installTask = null
        }
    }
}
