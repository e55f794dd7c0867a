/*
 * Base for the Robolectric app tests. Each test gets a temporary drives folder that the Detector
 * preference points at, so disk images created there are what the app detects as drives. resetApp
 * clears app-wide state before each test, and closeApp tears the activity down afterwards. In
 * between, the helpers build and install images, start MainActivity, pump the main looper until a
 * condition holds, and click buttons or answer dialogs by their message text. readIso reads files
 * back off the installed drive to check what a job wrote.
 */
package com.torbera.multiosusb

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.usb.setup.UsbImageWriter
import billing.Billing
import com.google.firebase.FirebaseApp
import com.torbera.commons.DialogUtils
import com.torbera.commons.MyApplication
import com.torbera.commons.USB
import device.Detector
import de.waldheinz.fs.fat.FatFileSystem
import device.Drive
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import r4.DiskInfo
import storage.PartitionBlockDevice
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer

/**
 * Starts the app as a user would, with the drives setting pointing at a folder of disk images.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @get:Rule
    val tmp = TemporaryFolder()
    lateinit var drives: File
    lateinit var activity: MainActivity
    private var controller: ActivityController<MainActivity>? = null

    @Before
    fun resetApp() {
        drives = tmp.newFolder("drives")
        // commit rather than apply, so the path is stored before the activity reads it.
        DialogUtils.preferences.edit().putString(Detector.DRIVES_KEY, drives.path).commit()
        // The app keeps these for its whole run; each test is a new run.
        USB.release()
        // The private context field is reached by reflection and set to null, so the next start
        // finds USB without a context.
        USB::class.java.getDeclaredField("context").apply { isAccessible = true }.set(USB, null)
        MyApplication.AppModel.instance.isProcessing.value = false
        MyApplication.AppModel.instance.usbAvailable.value = null
        // Each test starts with the store refusing payment; InstallTest turns it on when it needs
        // a paid pack.
        Billing.answerPaidForTest(false)
    }

    @After
    fun closeApp() {
        // The safe calls cover tests that never call start and so have no controller.
        controller?.pause()?.stop()?.destroy()
        controller = null
        // Clears the Firebase instances so the next test's app start can set Firebase up again.
        FirebaseApp.clearInstancesForTest()
    }

    /** A blank drive image of [mib] MiB in the drives folder. */
    fun image(name: String, mib: Long): File =
        File(drives, name).also { RandomAccessFile(it, "rw").use { f -> f.setLength(mib * 1024 * 1024) } }

    /**
     * A Drive over the image file, initialized before use; callers close it with use.
     */
    fun open(file: File) = Drive(Detector.Device(file)).apply { initialize() }

    /** A 256 MiB drive with the app installed, and the app started on it. */
    fun installed(): File {
        val usb = image("usb.img", 256)
        // The install layout is written before the app starts, so the drive is already installed
        // when the app detects it.
        open(usb).use { runBlocking { UsbImageWriter.writeImage(MyApplication.instance, it) } }
        start()
        // Copy is on only once an installed drive has been recognized, as DriveTest shows for
        // blank and installed images.
        idleUntil { enabled(R.id.btnCopy) }
        return usb
    }

    /** The bytes of /ISOs/<name> on the drive, read back with the FAT library; null when absent. */
    fun readIso(name: String): ByteArray? {
        // Entry 1 is the ISO partition that install writes. Sectors are turned into bytes with
        // 512, the sector size every test here assumes.
        val iso = DiskInfo.read(USB.device!!)!!.entries!![1]
        val fs = FatFileSystem.read(PartitionBlockDevice(USB.device!!, iso.firstLba * 512, iso.sectorCount * 512), true)
        val file = fs.root.getEntry("ISOs").directory.getEntry(name)?.file ?: return null
        // toInt limits this to files under 2 GiB; the test files are a few MiB.
        return ByteBuffer.allocate(file.length.toInt()).also { file.read(0, it) }.array()
    }

    fun start(): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        activity = controller!!.get()
        // Startup counts as done once the package version text is filled and no progress dialog is
        // left.
        idleUntil { text(R.id.tv_multios_in_package).isNotEmpty() && !busy() }
        return activity
    }

    fun busy() = activity.supportFragmentManager.fragments.any { it is com.torbera.commons.ProgressDialog }

    /**
     * Runs the main looper's queued work, checks done, and then sleeps 20 ms so background jobs
     * can move, for up to [seconds]. On timeout, the failure lists the messages of dialogs still
     * showing, which shows what the app is waiting on.
     */
    fun idleUntil(seconds: Int = 20, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(20)
        }
        fail("timed out; dialogs: " + ShadowDialog.getShownDialogs().filter { it.isShowing }.map { message(it) })
    }

    fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    fun enabled(id: Int) = activity.findViewById<Button>(id).isEnabled

    /** Install, Update, Clear, Copy, Download: on or off. */
    fun buttons() = listOf(R.id.btnInstall, R.id.btnUpdate, R.id.btnClear, R.id.btnCopy, R.id.btnDownload).map { enabled(it) }

    fun click(id: Int) {
        activity.findViewById<Button>(id).performClick()
        // Idling right after the click runs the work it posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for a dialog with [text] in its message, and answers it. */
    fun answer(text: String, button: Int = DialogInterface.BUTTON_POSITIVE) {
        var dialog: Dialog? = null
        // lastOrNull picks the newest showing dialog whose message matches.
        idleUntil { dialog = ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && message(it).contains(text) }; dialog != null }
        (dialog as AlertDialog).getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Dialogs without the standard message view give an empty string.
     */
    fun message(dialog: Dialog) = dialog.findViewById<TextView>(android.R.id.message)?.text?.toString() ?: ""

    fun string(id: Int) = MyApplication.instance.getString(id)
}
