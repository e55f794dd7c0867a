/*
 * After a ten-second pause, shows the activity's coins layout only to users who are neither
 * premium nor have a recorded purchase. It then makes a click on the layout refresh the coins and
 * tells the activity that the layout was shown.
 */
package com.torbera.multiosusb

import android.view.View
import com.torbera.commons.DialogHelper
import com.torbera.commons.PurchaseStore
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

internal object CoinsLayoutSetup {
    suspend fun run(activity: MainActivity) {
        // This suspends the caller's coroutine, so cancelling that coroutine within the ten
        // seconds skips the whole check.
        delay(10000.milliseconds)
        if (!DialogHelper.isPremium() && !PurchaseStore.isPurchased()) {
            activity.coinsLayout.let { coinsLayout ->
                coinsLayout.visibility = View.VISIBLE
                coinsLayout.setOnClickListener { onCoinsLayoutClick(activity, it) }
            }
            activity.onCoinsLayoutShown()
        }
    }

    private fun onCoinsLayoutClick(activity: MainActivity, view: View) {
        // The click listener cannot suspend, so each click launches its own coroutine in a new
        // main-thread scope to run the suspending refresh.
        MainScope().launch {
            CoinsRefreshAction.run(activity)
        }
    }
}
