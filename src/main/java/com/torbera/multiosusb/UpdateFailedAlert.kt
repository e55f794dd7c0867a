/*
 * Shows an error dialog for a failed update, appending the result's message on a new line.
 */
package com.torbera.multiosusb

import filesystem.PickResult

import com.torbera.commons.DialogHelper
import com.torbera.commons.DialogUtils
import com.torbera.commons.R

class UpdateFailedAlert(private val result: PickResult<Unit>) {
    suspend operator fun invoke() {
        DialogUtils.showDialog(
            DialogUtils.getString(R.string.error),
            DialogUtils.getString(R.string.update_failed) + "\n" + result.message,
            DialogUtils.getString(R.string.ok)
        )
        // Suspends until the dialog closes, so callers resume afterwards.
        DialogHelper.awaitClose(2)
    }
}
