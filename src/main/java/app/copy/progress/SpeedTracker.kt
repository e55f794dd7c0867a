package app.copy.progress

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import com.torbera.commons.MyApplication
import com.torbera.commons.DialogUtils
import com.torbera.commons.ProcessController
import com.torbera.commons.ProgressDialog
import com.torbera.commons.ProgressDialogFragmentInterface
import com.torbera.commons.R
import model.CopyItem
import filesystem.FileSystem
import filesystem.PickResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import listeners.CopyProgressListener
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Holds the state used to compute the transfer speed of a long file operation (last reported byte count and the
 * time of the last UI update), together with the cancel prompts and the progress reporter of that operation.
 */
internal object SpeedTracker {
    /** Byte count reported on the previous update tick; used for speed calculation. */
    @JvmField
    var bytesDone: Long = 0L

    /** Wall-clock timestamp of the last update tick. */
    @JvmField
    var elapsedTime: Long = System.currentTimeMillis()

    /**
     * Computes the speed from the bytes transferred since the last tick and the elapsed interval in milliseconds.
     * Returns 0 if `deltaElapsed` is 0.
     */
    fun calcSpeed(transferred: Long, deltaElapsed: Long): Long =
        if (deltaElapsed == 0L) 0L else transferred / deltaElapsed

    fun bytesPerSecond(bytesDone: Long, elapsedMs: Long): Long {
        // Zero or negative elapsed time gives 0 instead of dividing by zero. Multiplying before
        // dividing keeps precision: 5,000,000 bytes in 2,000 ms gives 2,500,000 bytes/s. If
        // bytesDone is above Long.MAX_VALUE / 1000, the product overflows.
        return if (elapsedMs > 0) (bytesDone * 1000 / elapsedMs) else 0L
    }

    /**
     * Suspends until LongProcessJob(name) finishes on Dispatchers.IO, then returns its
     * PickResult.
     */
    @SuppressLint("MissingPermission")
    suspend fun runLongProcess(name: String): PickResult<Unit> =
        withContext(Dispatchers.IO, LongProcessJob(name))

    /**
     * The copy job: writes the picked document to its path on the drive, with progress, and
     * the cancel-confirmation prompts and progress reporters of a long file operation.
     */
    class LongProcessJob(private val name: String) : suspend (CoroutineScope) -> PickResult<Unit> {
        /**
         * Asks the user to confirm cancelling; on positive, sets `cancelled.element = true` and cancels the item's task.
         */
        fun cancelPrompt(cancelled: Ref.BooleanRef, item: CopyItem) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.warning),
                DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(R.string.ok),
                DialogUtils.getString(R.string.no),
                {
                    // The flag is set even when the item has no task, since item.task may be null.
                    cancelled.element = true
                    item.task?.cancel()
                },
            )
        }

        /**
         * Same prompt and cancel steps as cancelPrompt.
         */
        fun cancelPromptSecond(cancelled: Ref.BooleanRef, item: CopyItem) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.warning),
                DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(R.string.ok),
                DialogUtils.getString(R.string.no),
                {
                    cancelled.element = true
                    item.task?.cancel()
                },
            )
        }

        /**
         * Asks the user to confirm cancelling; on positive, sets `cancelled.element = true`, cancels the running process
         * and cancels the item's task.
         */
        fun copyCompletePrompt(cancelled: Ref.BooleanRef, item: CopyItem) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.warning),
                DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(R.string.ok),
                DialogUtils.getString(R.string.no),
                {
                    cancelled.element = true
                    // The running process is cancelled before the item's task.
                    ProcessController.cancelProcess()
                    item.task?.cancel()
                },
            )
        }

        /**
         * Same prompt and cancel steps as copyCompletePrompt.
         */
        fun copyCompleteAltPrompt(cancelled: Ref.BooleanRef, item: CopyItem) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.warning),
                DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(R.string.ok),
                DialogUtils.getString(R.string.no),
                {
                    cancelled.element = true
                    ProcessController.cancelProcess()
                    item.task?.cancel()
                },
            )
        }

        /**
         * Same prompt and cancel steps as copyCompletePrompt.
         */
        fun copyStartPrompt(cancelled: Ref.BooleanRef, item: CopyItem) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.warning),
                DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(R.string.ok),
                DialogUtils.getString(R.string.no),
                {
                    cancelled.element = true
                    ProcessController.cancelProcess()
                    item.task?.cancel()
                },
            )
        }

        /**
         * Forwards progress events to the given [Fragment] if it is a [ProgressDialog] or a
         * [ProgressDialogFragmentInterface].
         *
         * The speed is computed from:
         *   - `bytesDone` = last reported byte count
         *   - `elapsedTime` = wall-clock timestamp of last tick
         * Both are updated together whenever at least 500 ms have elapsed since the last update.
         */
        class FragmentProgressReporter(
            private val fragment: Fragment,
            private val name: String,
            private val item: CopyItem,
        ) : CopyProgressListener() {
            /** Total bytes for this operation. Captured from [onStart]; used in [onProgress] calculations. */
            var totalBytes: Long = 0L

            override fun onComplete() {
                // ProgressDialog is checked first and returns, so a fragment that is both types
                // gets only one update.
                if (fragment is ProgressDialog) {
                    fragment.updateProgress(name, item.path?.substringAfterLast("/"), 100f, 100f, speed = 0L)
                    return
                }
                if (fragment is ProgressDialogFragmentInterface) {
                    fragment.updateProgress(name, item.path?.substringAfterLast("/"), 100f, 100f, speed = 0L)
                }
            }

            override fun onStart(total: Long) {
                // Reset the speed tracking to a clean baseline
                totalBytes = total
                // This baseline lives in the shared SpeedTracker object, so every reporter reads
                // it. Resetting it here makes the first speed after onStart measure from zero
                // bytes at this moment.
                SpeedTracker.elapsedTime = System.currentTimeMillis()
                SpeedTracker.bytesDone = 0L
                if (fragment is ProgressDialog) {
                    fragment.updateProgress(name, item.path?.substringAfterLast("/"), 0f, 100f, speed = 0L)
                    return
                }
                if (fragment is ProgressDialogFragmentInterface) {
                    fragment.updateProgress(name, item.path?.substringAfterLast("/"), 0f, 100f, speed = 0L)
                }
            }

            /**
             * maxOf(1, totalBytes) keeps a total of 0 from dividing by zero. Formatting and then
             * parsing the value back rounds it to two decimals, so 1,234 of 10,000 bytes gives
             * 12.34.
             */
            override fun onProgress(currentBytes: Long) {
                // Percentage as String with two-decimal Locale.US formatting (`String.format("%.02f", percent)`)
                val percent = String.format(
                    Locale.US,
                    "%.02f",
                    (currentBytes.toFloat() / maxOf(1L, totalBytes)) * 100f,
                )
                // Counts bytes since the last shown update, not since the previous call, because
                // bytesDone only moves when an update is shown. For example, 1,000,000 bytes over
                // 500 ms gives a speed of 2,000 bytes per ms.
                val bytesDelta = currentBytes - SpeedTracker.bytesDone
                val currentTimeMillis = System.currentTimeMillis()
                val elapsed = currentTimeMillis - SpeedTracker.elapsedTime
                // Calls arriving less than 500 ms after the last update show nothing, and their
                // bytes are counted in the next delta instead of being lost.
                if (elapsed >= 500) {
                    // Throttle UI updates to at most one every 500 ms
                    val speed = SpeedTracker.calcSpeed(bytesDelta, elapsed)
                    if (fragment is ProgressDialog) {
                        fragment.updateProgress(
                            name, item.path?.substringAfterLast("/"), percent.toFloat(), 100f, speed = speed,
                        )
                    } else if (fragment is ProgressDialogFragmentInterface) {
                        fragment.updateProgress(
                            name, item.path?.substringAfterLast("/"), percent.toFloat(), 100f, speed = speed,
                        )
                    }
                    // The timestamp and the byte count are moved together so the next delta pairs
                    // bytes with the interval in which they were transferred.
                    SpeedTracker.elapsedTime = currentTimeMillis
                    SpeedTracker.bytesDone = currentBytes
                }
            }
        }

        /**
         * This pushes copy progress for one CopyItem to a progress fragment. Every cancel prompt
         * it installs sets the same cancelled flag.
         */
        class CopyProgressCallback(
            private val fragment: Fragment,
            private val title: String,
            private val item: CopyItem,
            private val cancelled: Ref.BooleanRef
        ): CopyProgressListener() {
            /**
             * This stays 0 until onStart runs. onProgress guards against that case.
             */
            var totalBytes = 0L
            override fun onStart(size: Long) {
                totalBytes = size

                // Only these two fragment types get an update. For any other fragment the size is
                // still stored, but nothing is shown.
                when (fragment) {
                    is ProgressDialog -> {
                        // This resets the file bar to 0 and labels it with the destination name.
                        // onProgress labels it with the source name.
                        fragment.updateProgress(
                            title = title,
                            fileName = item.dstPath?.substringAfterLast("/"),
                            fileProgress = 0f,
                            overallProgress = 100f,
                            updateCancel = {
                                DialogUtils.showDialog(
                                    DialogUtils.getString(R.string.warning),
                                    DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                                    DialogUtils.getString(R.string.ok),
                                    DialogUtils.getString(R.string.no),
                                    {
                                        // The shared flag is set before
                                        // ProcessController.cancelProcess() and the task's
                                        // cancel(), so anything holding the same Ref sees the
                                        // cancellation.
                                        cancelled.element = true
                                        ProcessController.cancelProcess()
                                        item.task?.cancel()
                                    }
                                )
                            }
                        )
                    }
                    is ProgressDialogFragmentInterface -> {
                        fragment.updateProgress(
                            title = title,
                            fileName = item.dstPath?.substringAfterLast("/"),
                            fileProgress = 0f,
                            overallProgress = 100f,
                            updateCancel = {
                                DialogUtils.showDialog(
                                    DialogUtils.getString(R.string.warning),
                                    DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                                    DialogUtils.getString(R.string.ok),
                                    DialogUtils.getString(R.string.no),
                                    {
                                        cancelled.element = true
                                        ProcessController.cancelProcess()
                                        item.task?.cancel()
                                    }
                                )
                            }
                        )
                    }
                }
            }

            override fun onProgress(current: Long) {
                // The floor of 1 keeps this from dividing by zero when the size is 0 or
                // onStart has not run yet. The result is a fraction, for example current 512
                // and totalBytes 2048 give 0.25.
                val fileProgress = current.toFloat() / maxOf(1L, totalBytes)
                // Locale.US always uses '.' as the decimal separator, so the later toFloat() call
                // can parse the string. In a comma locale it would not parse. Example: 0.25
                // becomes "25.00".
                val overallProgress = String.format(Locale.US, "%.02f", fileProgress * 100f)
                val now = System.currentTimeMillis()
                val elapsed = now - elapsedTime
                // Throttle UI updates to at most one every 500 ms
                if (elapsed >= 500L) {
                    // This counts only the bytes since the last UI update, so the speed covers the
                    // same window as elapsed.
                    val bytesDelta = current - bytesDone
                    val speed = calcSpeed(bytesDelta, elapsed)

                    when {
                        // fileProgress is a percentage from 0 to 100 here, not the 0..1 fraction
                        // computed above.
                        fragment is ProgressDialog -> fragment.updateProgress(
                            title = title,
                            fileName = item.srcPath?.substringAfterLast("/"),
                            fileProgress = overallProgress.toFloat(),
                            overallProgress = 100f,
                            speed = speed,
                            updateCancel = {
                                DialogUtils.showDialog(
                                    DialogUtils.getString(R.string.warning),
                                    DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                                    DialogUtils.getString(R.string.ok),
                                    DialogUtils.getString(R.string.no),
                                    {
                                        cancelled.element = true
                                        ProcessController.cancelProcess()
                                        item.task?.cancel()
                                    }
                                )
                            }
                        )
                        fragment is ProgressDialogFragmentInterface -> fragment.updateProgress(
                            title = title,
                            fileName = item.srcPath?.substringAfterLast("/"),
                            fileProgress = overallProgress.toFloat(),
                            overallProgress = 100f,
                            speed = speed,
                            updateCancel = {
                                DialogUtils.showDialog(
                                    DialogUtils.getString(R.string.warning),
                                    DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                                    DialogUtils.getString(R.string.ok),
                                    DialogUtils.getString(R.string.no),
                                    {
                                        cancelled.element = true
                                        ProcessController.cancelProcess()
                                        item.task?.cancel()
                                    }
                                )
                            }
                        )
                    }

                    // The window is reset only after an update. Calls skipped by the throttle add
                    // their bytes and time to the next window, so no bytes are lost from the speed
                    // figure.
                    elapsedTime = now
                    bytesDone = current
                }
            }

            /**
             * This shows both bars at 100% with speed 0, and uses the destination file name.
             */
            override fun onComplete() {
                when {
                    fragment is ProgressDialog -> fragment.updateProgress(
                        title = title,
                        fileName = item.dstPath?.substringAfterLast("/"),
                        fileProgress = 100f,
                        overallProgress = 100f,
                        speed = 0L,
                        updateCancel = {
                            DialogUtils.showDialog(
                                DialogUtils.getString(R.string.warning),
                                DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                                DialogUtils.getString(R.string.ok),
                                DialogUtils.getString(R.string.no),
                                {
                                    cancelled.element = true
                                    ProcessController.cancelProcess()
                                    item.task?.cancel()
                                }
                            )
                        }
                    )
                    fragment is ProgressDialogFragmentInterface -> fragment.updateProgress(
                        title = title,
                        fileName = item.dstPath?.substringAfterLast("/"),
                        fileProgress = 100f,
                        overallProgress = 100f,
                        speed = 0L,
                        updateCancel = {
                            DialogUtils.showDialog(
                                DialogUtils.getString(R.string.warning),
                                DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                                DialogUtils.getString(R.string.ok),
                                DialogUtils.getString(R.string.no),
                                {
                                    cancelled.element = true
                                    ProcessController.cancelProcess()
                                    item.task?.cancel()
                                }
                            )
                        }
                    )
                }
            }
        }

        /**
         * Copies the document of ProcessManager.copyTask to its path on the drive's file system and
         * reports the result; the tracker's cancel prompt stops it between two chunks.
         */
        @SuppressLint("MissingPermission")
        override suspend fun invoke(scope: CoroutineScope): PickResult<Unit> {
            val args = ProcessManager.copyTask
            val task = args?.operation
            val document = args?.sourceFile
            val path = args?.dstPath
            if (task == null || document == null || path == null)
                return PickResult(FileSystem.Status.FAILED, message = "null copy args")
            val fragment = args.listener as Fragment
            val item = CopyItem(document.uri.toString(), path, task)
            val cancelled = Ref.BooleanRef()
            val result = try {
                MyApplication.instance.contentResolver.openInputStream(document.uri)!!.use {
                    task.write(path, it, document.length(), CopyProgressTracker(fragment, document.name ?: name, item, cancelled))
                }
            } catch (e: Exception) {
                PickResult(FileSystem.Status.FAILED, message = e.message)
            }
            finish(item, fragment, false, name, result)
            return result
        }

        companion object {
            /**
             * Reports a finished file job the way the install jobs are reported: the success or the
             * error dialog. A canceled job, or one whose file exists, is left to its onFinish.
             * [force] also stops the item's task, for a job that is ended while it still runs.
             */
            fun finish(item: CopyItem, fragment: Fragment, force: Boolean, title: String, result: PickResult<Unit>) {
                if (force) item.task?.cancel()
                if (result.status == FileSystem.Status.SUCCESS || result.status == FileSystem.Status.FAILED)
                    LongProcessStarter.finishProcess(fragment, result)
            }
        }
    }

    class CancelProcessDialog(

        private val cancelled: Ref.BooleanRef,
        private val item: CopyItem
    ) {
        fun invoke() {
            DialogUtils.showDialog(
                DialogUtils.getString(com.torbera.commons.R.string.warning),
                DialogUtils.getString(com.torbera.commons.R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(com.torbera.commons.R.string.ok),
                DialogUtils.getString(com.torbera.commons.R.string.no),
                {

                    // This callback is the only place the flag is set. When item.task is null, the
                    // flag alone records the cancellation.
                    cancelled.element = true

                    item.task?.cancel()
                }

            )

        }

    }
    class CancelPromptDialog(
        private val cancelled: Ref.BooleanRef,
        private val item: CopyItem
    ) {
        fun invoke() {
            DialogUtils.showDialog(
                DialogUtils.getString(com.torbera.commons.R.string.warning),
                DialogUtils.getString(com.torbera.commons.R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(com.torbera.commons.R.string.ok),
                DialogUtils.getString(com.torbera.commons.R.string.no),
                {
                    // Same as CancelProcessDialog: flag first, then the item's task if there is
                    // one.
                    cancelled.element = true

                    item.task?.cancel()
                }
            )
        }
    }
    class CancelPromptRetryDialog(
        private val cancelled: Ref.BooleanRef,
        private val item: CopyItem
    ) {
        fun invoke() {
            DialogUtils.showDialog(
                DialogUtils.getString(com.torbera.commons.R.string.warning),
                DialogUtils.getString(com.torbera.commons.R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(com.torbera.commons.R.string.ok),
                DialogUtils.getString(com.torbera.commons.R.string.no),
                {
                    // Same as CancelProcessDialog: flag first, then the item's task if there is
                    // one.
                    cancelled.element = true
                    item.task?.cancel()
                }
            )
        }
    }
    class FormatWarningDialog(
        private val cancelled: Ref.BooleanRef,
        private val item: CopyItem,
        private val fragment: Fragment,
        private val force: Boolean
    ) {
        fun invoke() {
            DialogUtils.showDialog(
                DialogUtils.getString(com.torbera.commons.R.string.warning),
                DialogUtils.getString(com.torbera.commons.R.string.cancel_format_it_may_damage_usb),
                DialogUtils.getString(com.torbera.commons.R.string.ok),
                DialogUtils.getString(com.torbera.commons.R.string.no),
                {
                    // The flag is raised before FileSystem.cancelAll(), so anything polling it sees
                    // the cancellation first. The format is then reported as CANCELED through
                    // LongProcessJob.finish.
                    cancelled.element = true
                    // Unlike the plain cancel dialogs, this stops the copy on every mounted file system,
                    // not only item.task.
                    FileSystem.cancelAll()
                    // report the format as cancelled
                    LongProcessJob.finish(
                        item,
                        fragment,
                        force,
                        "format",
                        PickResult(FileSystem.Status.CANCELED)
                    )
                }
            )
        }
    }





    class FormatWarningPrompt(
        private val cancelled: Ref.BooleanRef,
        private val item: CopyItem,
        private val fragment: Fragment,
        private val force: Boolean
    ) {
        fun invoke() {
            DialogUtils.showDialog(
                DialogUtils.getString(com.torbera.commons.R.string.warning),
                DialogUtils.getString(com.torbera.commons.R.string.cancel_format_it_may_damage_usb),
                DialogUtils.getString(com.torbera.commons.R.string.ok),
                DialogUtils.getString(com.torbera.commons.R.string.no),
                {
                    // Same order as FormatWarningDialog: flag first, then all tasks, then the
                    // CANCELED result.
                    cancelled.element = true
                    FileSystem.cancelAll()
                    // report the format as cancelled
                    LongProcessJob.finish(
                        item,
                        fragment,
                        force,
                        "format",
                        PickResult(FileSystem.Status.CANCELED)
                    )
                }
            )
        }
    }

    class CancelProcessPrompt(
        private val cancelled: Ref.BooleanRef,
        private val item: CopyItem
    ) {
        fun invoke() {
            DialogUtils.showDialog(
                DialogUtils.getString(com.torbera.commons.R.string.warning),
                DialogUtils.getString(com.torbera.commons.R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(com.torbera.commons.R.string.ok),
                DialogUtils.getString(com.torbera.commons.R.string.no),
                {
                    // Same as CancelProcessDialog: flag first, then the item's task if there is
                    // one.
                    cancelled.element = true
                    item.task?.cancel()
                }
            )
        }
    }
}

/**
 * The progress update in the form CopyProgressCallback writes it: the job's title on the first
 * line and the file's name on the second.
 */
private fun ProgressDialogFragmentInterface.updateProgress(
    title: String,
    fileName: String?,
    fileProgress: Float,
    overallProgress: Float,
    speed: Long = 0L,
    updateCancel: () -> Unit
) = updateProgress(title, fileName, fileProgress, overallProgress, speed, updateCancel)
