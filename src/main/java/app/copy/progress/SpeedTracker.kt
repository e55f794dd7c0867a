package app.copy.progress

import androidx.fragment.app.Fragment
import com.torbera.commons.DialogUtils
import com.torbera.commons.ProcessController
import com.torbera.commons.ProgressDialog
import com.torbera.commons.ProgressDialogFragmentInterface
import com.torbera.commons.R
import model.CopyItem
import progress.ProgressListener
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * Holds the state used to compute the transfer speed of a long file operation (last reported byte count and the
 * time of the last UI update), together with the cancel prompts and the progress reporter of that operation.
 */
internal object SpeedTracker {
    /** Byte count reported on the previous update tick; used for speed calculation. */
    @JvmField
    private var bytesDone: Long = 0L

    /** Wall-clock timestamp of the last update tick. */
    @JvmField
    private var elapsedTime: Long = System.currentTimeMillis()

    /**
     * Computes the speed from the bytes transferred since the last tick and the elapsed interval in milliseconds.
     * Returns 0 if `deltaElapsed` is 0.
     */
    private fun calcSpeed(transferred: Long, deltaElapsed: Long): Long =
        if (deltaElapsed == 0L) 0L else transferred / deltaElapsed

    /**
     * Cancel-confirmation prompts and the progress reporter of a long file operation.
     */
    class LongProcessJob {
        /**
         * Asks the user to confirm cancelling; on positive, sets `t.element = true` and cancels the item's task.
         */
        fun cancelPrompt(t: Ref.BooleanRef, u: CopyItem) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.warning),
                DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(R.string.ok),
                DialogUtils.getString(R.string.no),
                {
                    // The flag is set even when the item has no task, since u.task may be null.
                    t.element = true
                    u.task?.cancel()
                },
            )
        }

        /**
         * Same prompt and cancel steps as cancelPrompt.
         */
        fun cancelPromptSecond(t: Ref.BooleanRef, u: CopyItem) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.warning),
                DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(R.string.ok),
                DialogUtils.getString(R.string.no),
                {
                    t.element = true
                    u.task?.cancel()
                },
            )
        }

        /**
         * Asks the user to confirm cancelling; on positive, sets `t.element = true`, cancels the running process
         * and cancels the item's task.
         */
        fun copyCompletePrompt(t: Ref.BooleanRef, u: CopyItem) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.warning),
                DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(R.string.ok),
                DialogUtils.getString(R.string.no),
                {
                    t.element = true
                    // The running process is cancelled before the item's task.
                    ProcessController.cancelProcess()
                    u.task?.cancel()
                },
            )
        }

        /**
         * Same prompt and cancel steps as copyCompletePrompt.
         */
        fun copyCompleteAltPrompt(t: Ref.BooleanRef, u: CopyItem) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.warning),
                DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(R.string.ok),
                DialogUtils.getString(R.string.no),
                {
                    t.element = true
                    ProcessController.cancelProcess()
                    u.task?.cancel()
                },
            )
        }

        /**
         * Same prompt and cancel steps as copyCompletePrompt.
         */
        fun copyStartPrompt(t: Ref.BooleanRef, u: CopyItem) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.warning),
                DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                DialogUtils.getString(R.string.ok),
                DialogUtils.getString(R.string.no),
                {
                    t.element = true
                    ProcessController.cancelProcess()
                    u.task?.cancel()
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
        ) : ProgressListener() {
            /** Total bytes for this operation. Captured from [onTotal]; used in [onProgress] calculations. */
            var totalBytes: Long = 0L

            override fun onStart() {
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

            override fun onTotal(total: Long) {
                // Reset the speed tracking to a clean baseline
                totalBytes = total
                // This baseline lives in the shared SpeedTracker object, so every reporter reads
                // it. Resetting it here makes the first speed after onTotal measure from zero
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
            override fun onProgress(l: Long) {
                // Percentage as String with two-decimal Locale.US formatting (`String.format("%.02f", percent)`)
                val text = String.format(
                    Locale.US,
                    "%.02f",
                    (l.toFloat() / maxOf(1L, totalBytes)) * 100f,
                )
                // Counts bytes since the last shown update, not since the previous call, because
                // bytesDone only moves when an update is shown. For example, 1,000,000 bytes over
                // 500 ms gives a speed of 2,000 bytes per ms.
                val j = l - SpeedTracker.bytesDone
                val currentTimeMillis = System.currentTimeMillis()
                val l1 = currentTimeMillis - SpeedTracker.elapsedTime
                // Calls arriving less than 500 ms after the last update show nothing, and their
                // bytes are counted in the next delta instead of being lost.
                if (l1 >= 500) {
                    // Throttle UI updates to at most one every 500 ms
                    val a2 = SpeedTracker.calcSpeed(j, l1)
                    if (fragment is ProgressDialog) {
                        fragment.updateProgress(
                            name, item.path?.substringAfterLast("/"), text.toFloat(), 100f, speed = a2,
                        )
                    } else if (fragment is ProgressDialogFragmentInterface) {
                        fragment.updateProgress(
                            name, item.path?.substringAfterLast("/"), text.toFloat(), 100f, speed = a2,
                        )
                    }
                    // The timestamp and the byte count are moved together so the next delta pairs
                    // bytes with the interval in which they were transferred.
                    SpeedTracker.elapsedTime = currentTimeMillis
                    SpeedTracker.bytesDone = l
                }
            }
        }
    }
}
