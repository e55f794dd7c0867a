package com.torbera.multiosusb

import filesystem.CopyTask
import fileaccess.UriFileAccess

class CloseIsoContinuation(private val copyTask: CopyTask, private val iso: UriFileAccess) {

    /**
     * Deletes this ISO's file under /ISOs/ on the device, then closes the source.
     */
    suspend fun closeIso() {
        copyTask.delete("/ISOs/" + iso.name)
        iso.close()
    }
}
