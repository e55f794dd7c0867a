package com.torbera.multiosusb

import com.torbera.commons.DialogUtils
import com.torbera.commons.Toasts
import parser.Parser

internal object SdcardResultToast {
    fun run(result: Parser.Result<List<Parser.Entry>>) {
        Toasts.show(
            DialogUtils.getString(com.torbera.commons.R.string.failed_to_detect_sdcard) + "\n error 0x4 : " +
                (result as Parser.Result.Failure).errorMessage(),
        )
    }
}
