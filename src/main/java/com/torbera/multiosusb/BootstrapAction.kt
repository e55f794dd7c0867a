/*
 * Forwards a suspending startup request to the activity's own bootstrap routine.
 */
package com.torbera.multiosusb

internal object BootstrapAction {
    suspend fun run(activity: MainActivity) {
        activity.bootstrap()
    }
}
