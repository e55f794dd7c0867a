/*
 * Suspending wrapper that hands back-press handling to the activity.
 */
package com.torbera.multiosusb

suspend fun backPressedCoroutine(activity: MainActivity) {
    activity.handleBackPressed()
}
