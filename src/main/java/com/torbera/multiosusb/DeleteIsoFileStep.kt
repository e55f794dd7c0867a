/*
 * Replaces an ISO under the drive's /ISOs folder with the given document, showing an error dialog
 * on failure instead of copying.
 */
package com.torbera.multiosusb

import com.torbera.commons.DialogUtils
import com.torbera.commons.R
import fileaccess.UriFileAccess
import filesystem.FileSystem

// Deletes the ISO from the drive and, on success, starts copying it again.
public suspend fun DeleteIsoFileStep(
    fileSystem: FileSystem,
    document: UriFileAccess,
    fragmentMultiOS: MultiOSFragment
) {
    var deleteRes = fileSystem.delete("/ISOs/${document.name}")
    // For enum constants, reference inequality matches value inequality, so every status other
    // than SUCCESS takes the error branch.
    if (deleteRes.status !== FileSystem.Status.SUCCESS) {
        DialogUtils.showDialog(
            DialogUtils.getString(R.string.error),
            DialogUtils.getString(R.string.can_not_delete_file) + "\n" + deleteRes.message,
            DialogUtils.getString(R.string.ok)
        )
    } else {
        fragmentMultiOS.callStartCopyISO(fileSystem, document)
    }
}
