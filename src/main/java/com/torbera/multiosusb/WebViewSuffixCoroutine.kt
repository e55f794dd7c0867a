package com.torbera.multiosusb

import android.webkit.WebView
import kotlin.jvm.internal.Ref

/**
 * Both refs must be filled first, and this must run before any WebView exists.
 */
suspend fun webViewSuffixCoroutine(processNameRef: Ref.ObjectRef<String>, pidRef: Ref.IntRef) {
    // Use a separate WebView data directory for each process
    WebView.setDataDirectorySuffix("process_" + processNameRef.element + "_" + pidRef.element)
}
