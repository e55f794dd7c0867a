/*
 * Forwards copy progress to a progress fragment. onStart stores the total and resets the shared
 * SpeedTracker baseline. onProgress turns byte counts into a percentage and, at most every 500 ms,
 * a speed. onComplete shows 100%. onStart must run first, because onProgress divides by totalBytes
 * and measures time and bytes from that baseline. Every update carries a cancel handler that
 * confirms with the user before setting the caller's flag and cancelling the process and the
 * item's task.
 */
package app.copy.progress

import androidx.fragment.app.Fragment
import com.torbera.commons.DialogUtils
import com.torbera.commons.ProcessController
import com.torbera.commons.ProgressDialog
import com.torbera.commons.ProgressDialogFragmentInterface
import com.torbera.commons.R
import model.CopyItem
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.max
import listeners.CopyProgressListener

/**
 * The cancel handlers write true into cancelled, which the caller owns, so the caller can see the
 * user's choice.
 */
class CopyProgressTracker(
    private val fragment: Fragment,
    private val fileName: String,
    private val item: CopyItem,
    private val cancelled: Ref.BooleanRef,
) : CopyProgressListener() {

    /**
     * Stays zero until onStart stores the expected total.
     */
    var totalBytes = 0L

    override fun onStart(total: Long) {
        totalBytes = total
        // Each copy measures its speed from its own start.
        SpeedTracker.elapsedTime = System.currentTimeMillis()
        // Starting the byte baseline at zero makes the first speed sample count every byte copied
        // since onStart.
        SpeedTracker.bytesDone = 0L
        // With no else branch, fragments of other types get no update, and a fragment matching
        // both types takes only the first branch.
        when (fragment) {
            is ProgressDialog ->
                fragment.updateProgress(
                    fileName = fileName,
                    path = item.path?.substringAfterLast("/"),
                    value = 0f,
                    max = 100f,
                    speed = 0L
                ) {
                    // This trailing lambda is the cancel handler given to the dialog; it only asks
                    // for confirmation, and nothing is cancelled unless the positive button is
                    // chosen.
                    DialogUtils.showConfirmDialog(
                        title = DialogUtils.getString(R.string.warning),
                        message = DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                        positiveButtonText = DialogUtils.getString(R.string.ok),
                        negativeButtonText = DialogUtils.getString(R.string.no),
                        onPositive = {
                            cancelled.element = true
                            ProcessController.cancelProcess()
                            item.task?.cancel()
                        }
                    )
                }

            is ProgressDialogFragmentInterface ->
                fragment.updateProgress(
                    fileName = fileName,
                    path = item.path?.substringAfterLast("/"),
                    value = 0f,
                    max = 100f,
                    speed = 0L
                ) {
                    DialogUtils.showConfirmDialog(
                        title = DialogUtils.getString(R.string.warning),
                        message = DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                        positiveButtonText = DialogUtils.getString(R.string.ok),
                        negativeButtonText = DialogUtils.getString(R.string.no),
                        onPositive = {
                            cancelled.element = true
                            ProcessController.cancelProcess()
                            item.task?.cancel()
                        }
                    )
                }
        }
    }

    override fun onProgress(currentBytes: Long) {
        // Fraction of bytes done: 512 of 2048 gives 0.25. A zero total is clamped to 1, so this
        // never divides by zero.
        val progress = currentBytes.toFloat() / max(1L, totalBytes)
        // Locale.US keeps a period as the decimal separator so toFloat below can parse the text;
        // 0.25 becomes "25.00" and then 25.0.
        val formattedPercent = "%.02f".format(Locale.US, progress * 100f)

        val currentTime = System.currentTimeMillis()
        // Time since the last dialog refresh, or since onStart if no refresh has happened yet.
        val elapsed = currentTime - SpeedTracker.elapsedTime

        // Refresh the dialog at most every 500 ms
        if (elapsed >= 500) {
            // Bytes copied since the last refresh: 3,000,000 now after 1,000,000 before gives
            // 2,000,000, passed to calcSpeed together with elapsed.
            val diff = currentBytes - SpeedTracker.bytesDone
            val speed = SpeedTracker.calcSpeed(diff, elapsed)

            // Here the label is the last '/' segment of item.currentPath, while onStart and
            // onComplete show item.path.
            when (fragment) {

                is ProgressDialog ->
                    fragment.updateProgress(
                        fileName = fileName,
                        path = item.currentPath?.substringAfterLast("/"),
                        value = formattedPercent.toFloat(),
                        max = 100f,
                        speed = speed
                    ) {
                        DialogUtils.showConfirmDialog(
                            title = DialogUtils.getString(R.string.warning),
                            message = DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                            positiveButtonText = DialogUtils.getString(R.string.ok),
                            negativeButtonText = DialogUtils.getString(R.string.no),
                            onPositive = {
                                cancelled.element = true
                                ProcessController.cancelProcess()
                                item.task?.cancel()
                            }
                        )
                    }

                is ProgressDialogFragmentInterface ->
                    fragment.updateProgress(
                        fileName = fileName,
                        path = item.currentPath?.substringAfterLast("/"),
                        value = formattedPercent.toFloat(),
                        max = 100f,
                        speed = speed
                    ) {
                        DialogUtils.showConfirmDialog(
                            title = DialogUtils.getString(R.string.warning),
                            message = DialogUtils.getString(R.string.are_you_sure_you_want_to_cancel_the_process),
                            positiveButtonText = DialogUtils.getString(R.string.ok),
                            negativeButtonText = DialogUtils.getString(R.string.no),
                            onPositive = {
                                cancelled.element = true
                                ProcessController.cancelProcess()
                                item.task?.cancel()
                            }
                        )
                    }
            }

            // The baseline moves only after a refresh, so calls less than 500 ms apart add up into
            // the next sample's byte difference and time.
            SpeedTracker.bytesDone = currentBytes
            SpeedTracker.elapsedTime = currentTime
        }
    }

    override fun onComplete() {

        // Shows a full bar with zero speed and leaves SpeedTracker as it is; the next onStart
        // resets it.
        when (fragment) {
            is ProgressDialog ->
                fragment.updateProgress(
                    fileName = fileName,
                    path = item.path?.substringAfterLast("/"),
                    value = 100f,
                    max = 100f,
                    speed = 0L
                ) {
                    // Uses the same confirm-then-cancel prompt that onStart and onProgress build
                    // inline.
                    CompleteCancelPromptAction(cancelled, item)
                }

            is ProgressDialogFragmentInterface ->
                fragment.updateProgress(
                    fileName = fileName,
                    path = item.path?.substringAfterLast("/"),
                    value = 100f,
                    max = 100f,
                    speed = 0L
                ) {
                    // The interface branch uses the Alt prompt, which asks the same question and
                    // cancels the same way.
                    CompleteAltCancelPromptAction(cancelled, item)
                }
        }
    }
}
