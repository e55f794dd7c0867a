/*
 * Prepares an ISO download onto the USB device. It checks that a USB device is connected, releases
 * any current USB session, mounts the second partition as a CopyTask, opens it and lists /ISOs. If
 * a file with the same name already exists, the user is asked whether to replace it, and
 * confirming deletes it first. The task, URL, target path and length then go to the fragment's
 * download start. Mount, open, listing and delete failures show an error dialog instead of
 * starting the download.
 */
package com.torbera.multiosusb

import filesystem.CopyTask
import com.torbera.commons.DialogUtils
import com.torbera.commons.R
import com.torbera.commons.USB
import com.torbera.commons.UsbSession
import storage.PartitionBlockDevice

/**
 * Reads "url", "fileName" and "length" from the map. A missing or non-String "url" throws, and the
 * catch below ends the method with an error dialog.
 */
class CopyIsoContinuation(private val map: Map<String, Any?>, private val fragment: MultiOSFragment) {
    suspend fun copyIso() {
        try {
            val isoURL = map["url"] as String
            // An absent or empty name falls back to downloaded.iso, so the target path becomes
            // /ISOs/downloaded.iso.
            var isoFileName = map["fileName"] as String?
            if (isoFileName.isNullOrEmpty()) {
                isoFileName = "downloaded.iso"
            }
            // A missing length becomes 0L. A value of another type, such as an Int, fails the cast
            // and ends in the catch.
            val isoFileLen =
                map["length"] as Long? ?: 0L


            val isoPath = "/ISOs/" + isoFileName

            val hasUSB = USB.connected().value
            // Returns silently, with no dialog. A null connected value does not equal false, so it
            // passes this check.
            if (hasUSB == false)
                return
            (USB.currentSession().get() as UsbSession?)?.release()

            // These !! calls throw when the block device or partitions are absent, and so does
            // index 1 when fewer than two partitions exist. The catch reports any of these.
            val u = USB.blockDevice()!!
            // the ISO storage lives on the second partition of the USB device
            val tmpBlockDevice = PartitionBlockDevice(
                u,
                USB.partitions()!![1].start(),
                USB.partitions()!![1].length()
            )
            val task = CopyTask.Factory.mount(tmpBlockDevice)
            if (task == null) {
                DialogUtils.showDialog(
                    DialogUtils.getString(R.string.error),
                    DialogUtils.getString(R.string.failed_to_mount),
                    DialogUtils.getString(R.string.ok)
                )
                return
            }

            // Only a FAILED status stops here; any other status continues to the listing.
            val freeSpace = task.open()
            if (freeSpace.status() == CopyTask.Status.FAILED) {
                DialogUtils.showDialog(
                    DialogUtils.getString(R.string.error),
                    DialogUtils.getString(R.string.an_error_happened) + "\n" + freeSpace.errorMessage(),
                    DialogUtils.getString(R.string.ok)
                )
                return
            }
            val readFilesList = task.list("/ISOs")
            if (readFilesList.status() == CopyTask.Status.FAILED) {
                DialogUtils.showDialog(
                    DialogUtils.getString(R.string.error),
                    DialogUtils.getString(R.string.error_reading_dir_failed),
                    DialogUtils.getString(R.string.ok)
                )
                return
            }

            // The name match ignores case, so an existing DEBIAN.ISO blocks debian.iso. A null
            // data list throws into the catch.
            with(readFilesList.data()!!.firstOrNull { it.fileName.equals(isoFileName, true) }) {
                if (this != null) {
                    DialogUtils.showDialog(
                        DialogUtils.getString(R.string.error),
                        DialogUtils.getString(R.string.file_already_exist_replace_it),
                        DialogUtils.getString(R.string.ok),
                        DialogUtils.getString(R.string.cancel),
                        {
                            // Runs only on confirmation. The delete uses isoPath with the new
                            // name's casing, not the listed file's.
                            val removeResult = task.delete(isoPath);
                            if (removeResult.status() == CopyTask.Status.SUCCESS) {
                                fragment.callStartDownload(task, isoURL, isoPath, isoFileLen)
                            } else {
                                DialogUtils.showDialog(
                                    DialogUtils.getString(R.string.error),
                                    DialogUtils.getString(R.string.can_not_delete_file),
                                    DialogUtils.getString(R.string.ok)
                                )
                            }
                        }
                    )
                    // Returns at once. The download starts later from the confirm callback, or not
                    // at all if the user cancels.
                    return
                }

                fragment.callStartDownload(task, isoURL, isoPath, isoFileLen)
            }
        } catch (e: Exception) {
            // Catches the cast failures, missing USB data and task exceptions raised before this
            // method returns.
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.error),
                DialogUtils.getString(R.string.an_error_happened) + "\n" + e.message,
                DialogUtils.getString(R.string.ok)
            )
        }
    }
}
