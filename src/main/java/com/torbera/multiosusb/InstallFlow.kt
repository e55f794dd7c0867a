/*
 * Finishes an install: clears the processing flag, dismisses progress, reloads the UI for the USB
 * state, reports failure and drops the restore marker.
 */
package com.torbera.multiosusb

import filesystem.FileSystem
import filesystem.PickResult

import com.torbera.commons.DialogUtils
import com.torbera.commons.ProgressDialog
import com.torbera.commons.USB

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

class InstallFlow(private val fragment: MultiOSFragment) {
        suspend operator fun invoke(result: PickResult<Unit>) {
            // Launched without waiting, so the flag clears asynchronously on the main scope.
            MainScope().launch {
                ResetFlagOff(fragment)()
            }
            ProgressDialog.getInstance().dismiss()
            val usbConnected = USB.isConnected.value == true
            fragment.loadUI(usbConnected)

            if (result.status == FileSystem.Status.FAILED) {
                // Launched separately so this method does not wait for the dialog.
                MainScope().launch {
                    InstallFailedAlert(result)()
                }
            }

            // the pending restore marker is no longer needed
            DialogUtils.preferences.edit().apply {
                remove("toBeRestored")
                apply()
            }
        }
}
