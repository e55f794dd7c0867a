/*
 * Finishes a clean operation: clears the processing flag, reloads the fragment UI for the current
 * USB state, alerts on failure and drops the toBeRestored preference.
 */
package com.torbera.multiosusb

import com.torbera.commons.DialogUtils
import com.torbera.commons.USB
import filesystem.FileSystem
import filesystem.PickResult
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

public suspend fun CleanFlow(
    fragmentMultiOS: MultiOSFragment,
    res: PickResult<Unit>
) {
    MainScope().launch { OnClickHideLoadingInner(fragmentMultiOS) };

    // A null connection value counts as disconnected.
    var status = USB.isConnected.value == true;
    fragmentMultiOS.callLoadUI(status);
    if (res.status == FileSystem.Status.FAILED) {
        MainScope().launch { CleanFailedAlert(res) }
    }

    DialogUtils.preferences.edit().remove("toBeRestored").apply()
}
