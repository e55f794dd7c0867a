/*
 * Shows a toast with the localized SD card failure text followed only by error code 0x2, with no
 * further detail.
 */
package com.torbera.multiosusb

import com.torbera.commons.DialogUtils
import com.torbera.commons.Toasts

internal object SdcardFailureToast {
    fun run() {
        Toasts.show(DialogUtils.getString(com.torbera.commons.R.string.failed_to_detect_sdcard) + ": error 0x2")
    }
}
