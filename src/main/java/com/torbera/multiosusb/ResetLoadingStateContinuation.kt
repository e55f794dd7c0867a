/*
 * Clears the fragment's app model processing flag, ending the loading state.
 */
package com.torbera.multiosusb

class ResetLoadingStateContinuation(private val fragment: MultiOSFragment) {
    fun resetLoadingState() {
        fragment.appModel.isProcessing.value = false
    }
}
