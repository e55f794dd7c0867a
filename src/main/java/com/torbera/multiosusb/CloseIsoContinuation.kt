/*
 * Deletes the ISO's copy under /ISOs on the file system, then closes the ISO access.
 */
package com.torbera.multiosusb

import filesystem.FileSystem
import fileaccess.UriFileAccess

class CloseIsoContinuation(private val fileSystem: FileSystem, private val iso: UriFileAccess) {

    suspend fun closeIso() {
        fileSystem.delete("/ISOs/" + iso.name)
        iso.close()
    }
}
