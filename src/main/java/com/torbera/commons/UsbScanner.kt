package com.torbera.commons

import android.content.Context
import device.Detector
import device.Drive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object UsbScanner {
    /**
     * Looks for the drive: exactly one found is mounted (unless it is mounted already); none,
     * several or one that can't be opened leave no drive.
     */
    suspend fun scan(context: Context) = withContext(Dispatchers.IO) {
        val drive = (Detector().scan() as? Detector.Result.Found)?.devices?.singleOrNull()
        if (drive == null) {
            USB.release()
        } else if (USB.device?.device?.file != drive.file) {
            try {
                USB.mount(Drive(drive).apply { initialize() })
            } catch (e: Exception) {
                USB.release()
            }
        }
    }
}
