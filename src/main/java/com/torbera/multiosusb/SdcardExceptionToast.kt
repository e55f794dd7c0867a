/*
 * Shows a toast with the localized SD card failure text, error code 0x3 on a new line, and the
 * exception's message.
 */
package com.torbera.multiosusb

import com.torbera.commons.DialogUtils
import com.torbera.commons.Toasts

internal object SdcardExceptionToast {
    fun run(e: Exception) {
        Toasts.show(DialogUtils.getString(com.torbera.commons.R.string.failed_to_detect_sdcard) + "\n error 0x3 : " + e.message)
    }
}
