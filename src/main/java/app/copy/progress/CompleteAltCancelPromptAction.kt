/*
 * Asks the user to confirm cancelling the running process; nothing changes unless the positive
 * button is chosen.
 */
package app.copy.progress

import com.torbera.commons.DialogUtils
import com.torbera.commons.ProcessController
import com.torbera.commons.R
import model.CopyItem
import kotlin.jvm.internal.Ref

fun CompleteAltCancelPromptAction(
    cancelled: Ref.BooleanRef,
    item: CopyItem
) {
    // On confirm, the shared flag is set first, then the process and the item's task, if there is
    // one, are cancelled.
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
