/*
 * Sets the fragment's app-model isProcessing value to false.
 */
package com.torbera.multiosusb

public fun OnClickHideLoading(fragmentMultiOS: MultiOSFragment) {
    fragmentMultiOS.appModel.isProcessing.value = false
}
