package app.copy.progress

import androidx.fragment.app.Fragment
import com.torbera.commons.DialogUtils
import com.torbera.commons.ProcessController
import com.torbera.commons.ProgressDialog
import com.torbera.commons.ProgressDialogFragmentInterface
import com.torbera.commons.R
import listener.CopyProgressListener
import model.CopyItem
import java.util.Locale
import kotlin.jvm.internal.Ref

object SpeedTracker {
    class LongProcessJob {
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
             * This stays 0 until onSizeKnown runs. onProgress guards against that case.
             */
            var totalBytes = 0L
            override fun onSizeKnown(size: Long) {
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
                                        // ProcessController.cancelAll() and the operation's
                                        // cancel(), so anything holding the same Ref sees the
                                        // cancellation.
                                        cancelled.element = true
                                        ProcessController.cancelAll()
                                        item.operation?.cancel()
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
                                        ProcessController.cancelAll()
                                        item.operation?.cancel()
                                    }
                                )
                            }
                        )
                    }
                }
            }

            override fun onProgress(current: Long) {
                // The floor of 1 keeps this from dividing by zero when the size is 0 or
                // onSizeKnown has not run yet. The result is a fraction, for example current 512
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
                                        ProcessController.cancelAll()
                                        item.operation?.cancel()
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
                                        ProcessController.cancelAll()
                                        item.operation?.cancel()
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
            override fun start() {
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
                                    ProcessController.cancelAll()
                                    item.operation?.cancel()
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
                                    ProcessController.cancelAll()
                                    item.operation?.cancel()
                                }
                            )
                        }
                    )
                }
            }
        }
    }
}
