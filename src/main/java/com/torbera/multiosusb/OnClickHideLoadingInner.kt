package com.torbera.multiosusb

public fun OnClickHideLoadingInner(fragmentMultiOS: MultiOSFragment) {
    // CleanFlow launches this on the main scope before reloading the UI.
    fragmentMultiOS.appModel.isProcessing.value = false
}
