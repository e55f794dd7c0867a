/*
 * Starts MainActivity under Robolectric against a drives folder given on the command line. It
 * waits for the background scan, prints every visible TextView with its id, text and enabled
 * state, and writes the rendered screen to a PNG. Robolectric's NATIVE graphics mode makes drawing
 * produce real pixels.
 */
package com.torbera.multiosusb

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.firebase.FirebaseApp
import com.torbera.commons.DialogUtils
import device.Detector
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's host here (see README): starts MainActivity under Robolectric with the drives folder
 * given as -Ddrives=<folder>, prints what the main screen shows and writes its picture to
 * -Dpng=<file>.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ScreenExample {
    @Test
    fun showMainScreen() {
        val drives = System.getProperty("drives") ?: error("Give the drives folder: -Ddrives=<folder>")
        // commit() writes synchronously, so the folder path is stored before setup() runs the
        // activity.
        DialogUtils.preferences.edit().putString(Detector.DRIVES_KEY, File(drives).absolutePath).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The drive scan and the versions are read in the background: give them time.
        val end = System.currentTimeMillis() + 3000
        // Runs for at least three seconds, then keeps going while any ProgressDialog is attached;
        // each turn runs the queued main-looper tasks and sleeps 50 ms so background threads can
        // progress.
        while (System.currentTimeMillis() < end || activity.supportFragmentManager.fragments.any { it is com.torbera.commons.ProgressDialog }) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        print(activity.window.decorView)
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, which setup() has already measured.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // A relative path such as the default target/screen.png is resolved against the working
        // directory.
        val png = File(System.getProperty("png") ?: "target/screen.png").absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen written to $png")
        // Clears Firebase's app instances so a later run in the same JVM can initialise Firebase
        // again.
        FirebaseApp.clearInstancesForTest()
    }

    private fun print(view: View) {
        // A hidden view is skipped together with its whole subtree.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView) {
            val name = if (view.id == View.NO_ID) "" else view.resources.getResourceEntryName(view.id)
            // Prints one line per TextView, e.g. class padded to 24, entry name padded to 22, then
            // the quoted text, with " (disabled)" added when the view is off.
            println("%-24s %-22s %s".format(view.javaClass.simpleName, name, "\"" + view.text + "\"" + if (view.isEnabled) "" else " (disabled)"))
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { print(view.getChildAt(it)) }
    }
}
