/*
 * Tests how the main screen reflects the drive found in the drives folder. A blank image enables
 * only Install and Clear. An installed one shows its version and enables every button, until a
 * detach broadcast turns them all off. Tapping the card mode reports detection errors in a toast.
 */
package com.torbera.multiosusb

import android.content.Intent
import android.hardware.usb.UsbManager
import app.usb.setup.UsbImageWriter
import com.torbera.commons.MyApplication
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import java.io.File

class DriveTest : AppTest() {
    @Test
    fun aBlankDriveCanOnlyBeInstalledOrCleared() {
        image("usb.img", 256)
        start()
        idleUntil { enabled(R.id.btnInstall) }
        // The order is Install, Update, Clear, Copy, Download.
        assertEquals(listOf(true, false, true, false, false), buttons())
        assertEquals("", text(R.id.tv_multios_in_device))
    }

    @Test
    fun anInstalledDriveShowsItsVersionUntilDetached() {
        val usb = image("usb.img", 256)
        open(usb).use { runBlocking { UsbImageWriter.writeImage(MyApplication.instance, it) } }
        start()
        idleUntil { text(R.id.tv_multios_in_device) == "1.0" }
        assertEquals(listOf(true, true, true, true, true), buttons())

        // A detach broadcast alone makes the app drop the drive, though the image is still in the
        // folder.
        activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_DETACHED))
        idleUntil { !enabled(R.id.btnInstall) }
        assertEquals(listOf(false, false, false, false, false), buttons())
        assertEquals("", text(R.id.tv_multios_in_device))
    }

    @Test
    fun theCardModeTellsWhyNoDriveIsMounted() {
        // With two images in the folder, the toast ends in error 0x2.
        image("a.img", 8)
        image("b.img", 8)
        start()
        activity.findViewById<android.view.View>(R.id.modeLayout).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast()?.endsWith("error 0x2") == true }

        // A plain file set as the drives path, instead of a folder, gives error 0x4.
        val file = File(drives, "not-a-folder").apply { writeText("") }
        com.torbera.commons.DialogUtils.preferences.edit().putString(device.Detector.DRIVES_KEY, file.path).commit()
        activity.findViewById<android.view.View>(R.id.modeLayout).performClick()
        idleUntil { ShadowToast.getTextOfLatestToast()?.contains("error 0x4") == true }
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(string(R.string.failed_to_detect_sdcard)))
    }
}
