package com.torbera.multiosusb

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

/**
 * Suspends for 100 milliseconds without blocking the calling thread.
 */
suspend fun safeViewOperationCoroutine() {
    delay(100.milliseconds)
}
