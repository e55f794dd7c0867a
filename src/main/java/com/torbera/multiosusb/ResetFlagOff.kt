/*
 * Clears the processing flag on the fragment's shared app model.
 */
package com.torbera.multiosusb

class ResetFlagOff(private val fragment: MultiOSFragment) {
    suspend operator fun invoke() {
        fragment.appModel.isProcessing.value = false
    }
}
