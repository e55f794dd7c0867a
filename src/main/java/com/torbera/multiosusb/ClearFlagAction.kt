/*
 * Marks the fragment's shared app model as no longer processing.
 */
package com.torbera.multiosusb

class ClearFlagAction(private val fragment: MultiOSFragment) {
    suspend operator fun invoke() {
        fragment.appModel.isProcessing.value = false
    }
}
