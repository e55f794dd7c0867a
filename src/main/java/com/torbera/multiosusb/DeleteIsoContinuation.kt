package com.torbera.multiosusb

import filesystem.CopyTask
import filesystem.PickResult
import com.torbera.commons.DialogUtils
import com.torbera.commons.R
import fileaccess.UriFileAccess

class DeleteIsoContinuation(
    private val copyTask: CopyTask,
    private val iso: UriFileAccess,
    private val fragment: MultiOSFragment,
    private val result: PickResult<Unit>
) {
    /**
     * The copy starts only after the old file under /ISOs/ is deleted. If the delete fails, an
     * error dialog is shown and nothing is copied.
     */
    suspend fun deleteIso() {
        val r = copyTask.delete("/ISOs/" + iso.name)
        if (r.status != CopyTask.Status.SUCCESS) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.error),
                DialogUtils.getString(R.string.can_not_delete_file) + "\n" + r.message,
                DialogUtils.getString(R.string.ok)
            )
            return
        }

        fragment.callStartCopyISO(copyTask, iso)
    }
}
