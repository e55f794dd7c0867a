package com.torbera.commons

import filesystem.CopyTask

object ProcessController {
    /** Stops the copy or download that runs. */
    fun cancelProcess() {
        CopyTask.cancelAll()
    }
}
