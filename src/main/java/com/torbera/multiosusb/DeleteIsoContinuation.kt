/*
 * Removes the ISO's existing copy under /ISOs, then starts copying the ISO through the fragment. A
 * failed delete shows an error dialog that includes the file system's message and stops before any
 * copy.
 */
package com.torbera.multiosusb

import filesystem.FileSystem
import filesystem.PickResult
import com.torbera.commons.DialogUtils
import com.torbera.commons.R
import fileaccess.UriFileAccess

class DeleteIsoContinuation(
    private val fileSystem: FileSystem,
    private val iso: UriFileAccess,
    private val fragment: MultiOSFragment,
    private val result: PickResult<Unit>
) {
    suspend fun deleteIso() {
        val deleteResult = fileSystem.delete("/ISOs/" + iso.name)
        if (deleteResult.status != FileSystem.Status.SUCCESS) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.error),
                DialogUtils.getString(R.string.can_not_delete_file) + "\n" + deleteResult.message,
                DialogUtils.getString(R.string.ok)
            )
            return
        }

        // Reached only when the delete reported SUCCESS.
        fragment.callStartCopyISO(fileSystem, iso)
    }
}
