package com.torbera.commons

import kotlinx.coroutines.delay

object DialogHelper {
    /**
     * Suspends until the dialog shown last is closed, checking [checksPerSecond] times a second.
     */
    suspend fun awaitClose(checksPerSecond: Int) {
        while (DialogUtils.shown?.isShowing == true) delay(1000L / checksPerSecond)
    }
}
