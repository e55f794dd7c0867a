/*
 * Passes a suspending coins refresh on to the activity; a click on the coins layout triggers it.
 */
package com.torbera.multiosusb

internal object CoinsRefreshAction {
    suspend fun run(activity: MainActivity) {
        activity.refreshCoins()
    }
}
