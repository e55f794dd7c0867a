/*
 * For non-premium users, reads a stored count and passes any positive count to DialogHelper on the
 * main scope. The key is deleted afterwards, even when the count is zero or missing, and
 * exceptions are swallowed.
 */
package com.torbera.multiosusb

import androidx.core.content.edit
import com.torbera.commons.DialogHelper
import com.torbera.commons.DialogUtils
import com.torbera.commons.MyApplication
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

suspend fun prefsCheckCoroutine() {
    try {
        // A null premium value counts as non-premium, because only an exact true skips this block.
        if (MyApplication.AppModel.getInstance().isPremium.value != true) {
            val count = DialogUtils.getPreferences().getInt(DialogHelper.clearSharedPrefsPrefKey, 0)
            if (count > 0) {
                MainScope().launch {
                    DialogHelper.processPendingCount(count)
                }
            }
            // The stored value is consumed once
            DialogUtils.getPreferences().edit {
                remove(DialogHelper.clearSharedPrefsPrefKey)
            }
        }
    } catch (e: Exception) {
    }

}
