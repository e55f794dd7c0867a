/*
 * Hides the activity's progress indicator by passing false to its visibility setter.
 */
package com.torbera.multiosusb

internal object HideProgressAction {
    fun run(activity: MainActivity) {
        activity.setProgressVisible(false)
    }
}
