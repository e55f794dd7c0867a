package app.copy.progress

import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import tasks.CopyTask
import tasks.PickResult
import com.torbera.commons.DialogUtils
import model.CopyItem
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.withContext
import rd.y0_2

/**
 * As a singleton, bytesDone and elapsedTime are shared by every caller.
 */
object SpeedTracker {
    var bytesDone: Long = 0
    var elapsedTime: Long = 0

    fun bytesPerSecond(bytesDone: Long, elapsedMs: Long): Long {
        // Zero or negative elapsed time gives 0 instead of dividing by zero. Multiplying before
        // dividing keeps precision: 5,000,000 bytes in 2,000 ms gives 2,500,000 bytes/s. If
        // bytesDone is above Long.MAX_VALUE / 1000, the product overflows.
        return if (elapsedMs > 0) (bytesDone * 1000 / elapsedMs) else 0L
    }

    /**
     * Suspends until LongProcessJob(name) finishes on the context from y0_2.c(), then returns its
     * PickResult.
     */
    @SuppressLint("MissingPermission")
    suspend fun runLongProcess(name: String): PickResult<Unit> =
        withContext(y0_2.c(), LongProcessJob(name))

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
                    // The flag is raised before CopyTask.cancelAll(), so anything polling it sees
                    // the cancellation first. The format is then reported as CANCELED through
                    // LongProcessJob.finish.
                    cancelled.element = true
                    // Unlike the plain cancel dialogs, this stops every CopyTask, not only
                    // item.task.
                    CopyTask.cancelAll()
                    // report the format as cancelled
                    LongProcessJob.finish(
                        item,
                        fragment,
                        force,
                        "format",
                        PickResult(CopyTask.Status.CANCELED)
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
                    CopyTask.cancelAll()
                    // report the format as cancelled
                    LongProcessJob.finish(
                        item,
                        fragment,
                        force,
                        "format",
                        PickResult(CopyTask.Status.CANCELED)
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
