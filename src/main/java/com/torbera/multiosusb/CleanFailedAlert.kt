/*
 * Shows an error dialog with the localized clean-failed text and, on a new line, the result's
 * message, then suspends in DialogHelper.awaitClose.
 */
package com.torbera.multiosusb

import com.torbera.commons.DialogHelper
import com.torbera.commons.DialogUtils
import com.torbera.commons.R
import filesystem.PickResult

public suspend fun CleanFailedAlert(res: PickResult<Unit>) {
    DialogUtils.showDialog(
        DialogUtils.getString(R.string.error),
        "${DialogUtils.getString(R.string.clean_failed)}\n${res.message}",
        DialogUtils.getString(R.string.ok)
    )
    DialogHelper.awaitClose(2)
}
