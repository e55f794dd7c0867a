/*
 * Sets the fragment's shared processing flag back to false.
 */
package com.torbera.multiosusb

class ResetFlagAction(private val fragment: MultiOSFragment) {
    suspend operator fun invoke() {
        fragment.appModel.isProcessing.value = false
    }
}
