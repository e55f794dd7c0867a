/*
 * Finishes an update like CleanFlow finishes a clean, but also dismisses the shared progress
 * dialog and uses ResetFlagAction and UpdateFailedAlert.
 */
package com.torbera.multiosusb

import com.torbera.commons.DialogUtils
import com.torbera.commons.ProgressDialog
import com.torbera.commons.USB
import filesystem.FileSystem
import filesystem.PickResult
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

public suspend fun UpdateFlow(
    fragmentMultiOS: MultiOSFragment,
    res: PickResult<Unit>
) {
    MainScope().launch { ResetFlagAction(fragmentMultiOS)() }
    ProgressDialog.getInstance().dismiss()
    var status = USB.isConnected.value == true
    fragmentMultiOS.callLoadUI(status)
    if (res.status == FileSystem.Status.FAILED) {
        // The alert is launched, not awaited, so the preference removal below does not wait for
        // it.
        MainScope().launch { UpdateFailedAlert(res)() }
    }
    DialogUtils.preferences.edit().remove("toBeRestored").apply()
}
