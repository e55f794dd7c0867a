/*
 * Tests the jobs that change a drive from the main screen: buying coins, Install, Update and
 * Clear. runJob clicks a job, confirms its warning, answers its success dialog and waits until the
 * screen is idle. Coins come from CoinsManager.refund and the test billing switch, and the drive
 * is checked afterwards by reading its partition table and FAT contents. oldInstall builds an
 * older install holding one ISO, to check that Update keeps it and Clear removes it.
 */
package com.torbera.multiosusb

import android.content.Intent
import android.hardware.usb.UsbManager
import android.view.View
import app.usb.setup.UsbImageWriter
import billing.Billing
import com.torbera.commons.MyApplication
import com.torbera.commons.USB
import kotlinx.coroutines.runBlocking
import com.torbera.commons.CoinsManager
import de.waldheinz.fs.fat.FatFileSystem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast
import r4.DiskInfo
import r4.MbrTable
import storage.PartitionBlockDevice
import java.io.File
import java.nio.ByteBuffer

class InstallTest : AppTest() {
    /** Buys a coin pack through the not-enough-coins dialog, with the store paying or not. */
    private fun getCoins(paid: Boolean) {
        Billing.answerPaidForTest(paid)
        Thread.sleep(1000) // MixButton takes one click a second
        click(R.id.btnInstall)
        answer(string(R.string.the_disk_will_be_formatted_and_all_data_will_be_lost))
        // With no coins, confirming Install leads to a dialog asking for 2 coins, and answering it
        // starts the purchase.
        answer("Required coins: 2")
    }

    private fun runJob(button: Int, warning: Int) {
        click(button)
        answer(string(warning))
        answer(string(R.string.operation_completed_successfully))
        // Waits until the main view is back and no progress dialog is left, so later checks see
        // the finished state.
        idleUntil { activity.findViewById<View>(R.id.mainView).visibility == View.VISIBLE && !busy() }
    }

    @Test
    fun coinsComeOnlyFromAPaidPack() {
        image("usb.img", 256)
        start()
        idleUntil { enabled(R.id.btnInstall) }
        getCoins(paid = false)
        idleUntil { ShadowToast.getTextOfLatestToast() == string(R.string.purchase_not_completed) }
        // An unpaid purchase adds nothing to the balance.
        assertEquals(0, CoinsManager.balance)
        getCoins(paid = true)
        idleUntil { CoinsManager.balance == CoinsManager.PACK }
    }

    @Test
    fun installWritesTheDriveAndChargesTwoCoins() {
        val usb = image("usb.img", 256)
        // 5 coins in hand; Install costs 2, which leaves 3.
        CoinsManager.refund(5)
        start()
        idleUntil { enabled(R.id.btnInstall) }
        runJob(R.id.btnInstall, R.string.the_disk_will_be_formatted_and_all_data_will_be_lost)
        assertEquals(3, CoinsManager.balance)
        idleUntil { text(R.id.tv_multios_in_device) == "1.0" }
        assertEquals(listOf(true, true, true, true, true), buttons())
        val table = open(usb).use { DiskInfo.read(it) } as MbrTable
        assertEquals(listOf("EFI System", "W95 FAT32 (LBA)"), table.entries.map { it.name })
        // More than 200 MiB of the 256 MiB image stays free for ISOs.
        assertTrue(USB.fileSystem!!.getFreeSpace() > 200L * 1024 * 1024)
    }

    /** An installed drive whose version file says 0.9 and whose /ISOs/ holds one file. */
    private fun oldInstall(): File {
        val usb = image("usb.img", 256)
        open(usb).use { drive ->
            runBlocking { UsbImageWriter.writeImage(MyApplication.instance, drive) }
            val (efi, iso) = DiskInfo.read(drive)!!.entries!!
            // Writes "0.9" into the EFI partition's version file and a 3-byte old.iso into ISOs,
            // creating each file if it is missing. setLength(0) drops any longer old content
            // first.
            for ((part, path, bytes) in listOf(Triple(efi, "version", "0.9"), Triple(iso, "ISOs/old.iso", "iso"))) {
                // Opened writable, unlike the read-only checks.
                val fs = FatFileSystem.read(PartitionBlockDevice(drive, part.firstLba * 512, part.sectorCount * 512), false)
                val folder = if (path.contains('/')) fs.root.getEntry("ISOs").directory else fs.root
                (folder.getEntry(path.substringAfter('/')) ?: folder.addFile(path.substringAfter('/'))).file.apply {
                    setLength(0)
                    write(0, ByteBuffer.wrap(bytes.toByteArray()))
                }
                // close writes the FAT changes back to the image before the next partition is
                // opened.
                fs.close()
            }
        }
        // Exactly the 2 coins the job costs, so the balance ends at 0.
        CoinsManager.refund(2)
        start()
        idleUntil { text(R.id.tv_multios_in_device) == "0.9" }
        return usb
    }

    @Test
    fun updateRewritesTheBootSetAndKeepsTheIsos() {
        val usb = oldInstall()
        runJob(R.id.btnUpdate, R.string.upgrade_operation_is_safe_iso_files_will_be_unchanged)
        idleUntil { text(R.id.tv_multios_in_device) == "1.0" }
        open(usb).use { drive ->
            val iso = DiskInfo.read(drive)!!.entries!![1]
            val fs = FatFileSystem.read(PartitionBlockDevice(drive, iso.firstLba * 512, iso.sectorCount * 512), true)
            // old.iso still holds its 3 bytes, so Update left the ISO partition alone.
            assertEquals(3L, fs.root.getEntry("ISOs").directory.getEntry("old.iso").file.length)
        }
        assertEquals(0, CoinsManager.balance)
    }

    @Test
    fun clearLeavesOneEmptyPartition() {
        val usb = oldInstall()
        runJob(R.id.btnClear, R.string.the_disk_will_be_formatted_and_all_data_will_be_lost)
        idleUntil { text(R.id.tv_multios_in_device).isEmpty() }
        // After Clear the drive counts as blank again: only Install and Clear are on.
        assertEquals(listOf(true, false, true, false, false), buttons())
        val table = open(usb).use { DiskInfo.read(it) } as MbrTable
        assertEquals(listOf("W95 FAT32 (LBA)"), table.entries.map { it.name })
    }

    @Test
    fun aTooSmallOrFailingDriveShowsTheError() {
        // 50 MiB is too small, so Install is refused before any job runs and no coins are charged.
        image("small.img", 50)
        CoinsManager.refund(2)
        start()
        idleUntil { enabled(R.id.btnInstall) }
        click(R.id.btnInstall)
        answer(string(R.string.prevent_space_is_too_large))
        assertEquals(2, CoinsManager.balance)

        // A big enough drive comes instead, then stops answering: the job fails, the error shows
        // and the screen comes back.
        File(drives, "small.img").delete()
        // The small image is replaced by a 256 MiB one, and the attach broadcast makes the app
        // look again.
        image("usb.img", 256)
        activity.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED))
        // Waiting on the new size shows the app has switched to the 256 MiB drive.
        idleUntil { USB.availableSize == 256L * 1024 * 1024 }
        // Closing the drive under the app makes the job's drive access fail.
        USB.device!!.close()
        // Waits out the one-click-a-second limit before clicking Install again.
        Thread.sleep(1000)
        click(R.id.btnInstall)
        answer(string(R.string.the_disk_will_be_formatted_and_all_data_will_be_lost))
        // The install failure dialog comes first, then a general error dialog; both must be
        // answered before the main view returns.
        answer(string(R.string.install_failed))
        answer(string(R.string.an_error_happened))
        idleUntil { activity.findViewById<View>(R.id.mainView).visibility == View.VISIBLE }
    }
}
