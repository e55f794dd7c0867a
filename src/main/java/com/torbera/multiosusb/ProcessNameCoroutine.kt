/*
 * Stores the current process name and process ID in the given references for the caller to read.
 */
package com.torbera.multiosusb

import android.app.Application
import android.os.Process
import kotlin.jvm.internal.Ref

suspend fun processNameCoroutine(processNameRef: Ref.ObjectRef<String>, pidRef: Ref.IntRef) {
    processNameRef.element = Application.getProcessName()
    pidRef.element = Process.myPid()
}
