/*
 * Releases USB depending on the topmost fragment. If there are no fragments, it does nothing. If
 * the top fragment is an unfinished progress clock, it shows a wait toast instead of releasing.
 */
package com.torbera.multiosusb

import com.torbera.commons.DialogUtils
import com.torbera.commons.ProgressClock
import com.torbera.commons.Toasts
import com.torbera.commons.USB

internal object LastFragmentUsbCheck {
    suspend fun run(activity: MainActivity) {
        val fragments = activity.supportFragmentManager.fragments
        val last = fragments.lastOrNull() ?: return
        // Only a progress clock can block the release; every other fragment type releases right
        // away.
        if (last is ProgressClock) {
            if (last.isOperationComplete()) {
                USB.release()
            } else {
                Toasts.show(DialogUtils.getString(com.torbera.commons.R.string.please_wait_for_the_operation_to_complete))
            }
        } else {
            USB.release()
        }
    }
}
