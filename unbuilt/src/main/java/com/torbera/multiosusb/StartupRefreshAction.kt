/*
 * Runs the activity's suspending coins refresh, which is the same call made by the other refresh
 * actions.
 */
package com.torbera.multiosusb

internal object StartupRefreshAction {
    suspend fun run(activity: MainActivity) {
        activity.refreshCoins()
    }
}
