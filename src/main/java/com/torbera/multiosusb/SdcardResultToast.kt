/*
 * Shows a toast for a failed detector result: the localized SD card failure text, error code 0x4
 * on a new line, and the error message taken from that result.
 */
package com.torbera.multiosusb

import com.torbera.commons.DialogUtils
import com.torbera.commons.Toasts
import device.Detector

internal object SdcardResultToast {
    fun run(result: Detector.Result.Failed) {
        Toasts.show(
            DialogUtils.getString(com.torbera.commons.R.string.failed_to_detect_sdcard) + "\n error 0x4 : " +
                result.errorMessage(),
        )
    }
}
