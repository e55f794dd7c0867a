package com.torbera.commons

import filesystem.FileSystem

object ProcessController {
    /** Stops the copy or download that runs. */
    fun cancelProcess() {
        FileSystem.cancelAll()
    }
}
