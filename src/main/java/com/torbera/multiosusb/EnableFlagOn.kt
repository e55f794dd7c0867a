/*
 * Turns the fragment's shared app-model processing flag on.
 */
package com.torbera.multiosusb

class EnableFlagOn(private val fragment: MultiOSFragment) {
    suspend operator fun invoke() {
        fragment.appModel.isProcessing.value = true
    }
}
