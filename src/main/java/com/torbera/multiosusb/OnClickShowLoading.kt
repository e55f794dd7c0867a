/*
 * Sets the fragment's app-model isProcessing value to true, marking work in progress.
 */
package com.torbera.multiosusb

public fun OnClickShowLoading(fragmentMultiOS: MultiOSFragment) {
    fragmentMultiOS.appModel.isProcessing.value = true
}
