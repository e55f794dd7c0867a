/*
 * Tests copying a file from the phone's storage onto an installed drive's ISO partition. A content
 * provider registered as test.docs serves files from a temporary folder. pick clicks Copy and
 * hands the picker's result back to the activity. Each test then answers the app's dialogs and
 * reads the copied file back with readIso. The last test drives CopyProgressTracker directly, with
 * a fake progress view, to check the speeds it reports.
 */
package com.torbera.multiosusb

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import app.copy.progress.CopyProgressTracker
import com.torbera.commons.ProgressDialogFragmentInterface
import model.CopyItem
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import kotlin.jvm.internal.Ref
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import kotlin.random.Random

class CopyTest : AppTest() {
    /** The phone's documents, as the picker hands them out: content://test.docs/<file name>. */
    class Documents : ContentProvider() {
        override fun onCreate() = true
        override fun getType(uri: Uri) = "application/octet-stream"
        /**
         * Answers only the display name, size and MIME type, whatever projection is asked for. The
         * size is the file's real length, so a 300 MiB sparse file reports 300 MiB.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf("_display_name", "_size", "mime_type")).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length(), getType(uri))) }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        /**
         * The provider only serves reads; insert, delete and update change nothing.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    companion object {
        /**
         * Kept in the companion because Robolectric creates the provider instance and cannot hand
         * it the folder; documents sets it again before each test.
         */
        lateinit var folder: File
        fun file(uri: Uri) = File(folder, uri.lastPathSegment!!)
    }

    /** The document's 3 MiB as a slow source gives them: 1 MiB at once, the rest once [release]d. */
    class SlowStream(private val release: CountDownLatch) : InputStream() {
        private var sent = 0
        /**
         * Single-byte reads throw, so this stream only serves callers that read into arrays.
         */
        override fun read() = throw IOException("read in blocks")
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            // Once 1 MiB has been handed out, each read blocks on the latch. The test releases it
            // only after the cancel is confirmed, so the copy is stalled midway when it is
            // cancelled.
            if (sent >= 1024 * 1024) release.await()
            if (sent >= 3 * 1024 * 1024) return -1
            // Each call reports up to 64 KiB and leaves the array's contents as they are; only the
            // counts matter here. 1 MiB is 16 full reads.
            return minOf(len, 64 * 1024).also { sent += it }
        }
    }

    private fun document(name: String, bytes: ByteArray): Uri {
        File(folder, name).writeBytes(bytes)
        // The URI's last segment is the file name, which file() maps back into the folder.
        return Uri.parse("content://test.docs/$name")
    }

    @Before
    fun documents() {
        folder = tmp.newFolder("documents")
        // Registering under authority test.docs lets the app's content resolver open the URIs that
        // document builds.
        Robolectric.setupContentProvider(Documents::class.java, "test.docs")
    }

    /** Copy, then the picker answers [uri]. */
    private fun pick(uri: Uri?) {
        Thread.sleep(1000) // MixButton takes one click a second
        click(R.id.btnCopy)
        // The Copy click starts the picker for a result. The test plays the picker by answering
        // that same intent.
        val picker = shadowOf(activity).nextStartedActivityForResult
        // A null uri stands for backing out: RESULT_CANCELED, with an intent that holds no data.
        shadowOf(activity).receiveResult(picker.intent, if (uri == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, android.content.Intent().setData(uri))
    }

    @Test
    fun copiesThePickedFileIntoIsos() {
        installed()
        // Random 3 MiB, so a byte-for-byte match shows the whole file came through.
        val bytes = Random.nextBytes(3 * 1024 * 1024)
        pick(document("linux.iso", bytes))
        answer(string(R.string.operation_completed_successfully))
        assertArrayEquals(bytes, readIso("linux.iso"))
    }

    @Test
    fun aFileThatExistsIsReplacedOnlyWhenConfirmed() {
        installed()
        pick(document("linux.iso", byteArrayOf(1)))
        answer(string(R.string.operation_completed_successfully))
        pick(document("linux.iso", byteArrayOf(2, 2)))
        // A second pick of the same name must ask before replacing; answering yes lets the copy
        // overwrite the one-byte file.
        answer(string(R.string.file_already_exist_replace_it))
        answer(string(R.string.operation_completed_successfully))
        assertArrayEquals(byteArrayOf(2, 2), readIso("linux.iso"))
    }

    @Test
    fun aFileLargerThanTheFreeSpaceIsRefused() {
        installed()
        // setLength makes a 300 MiB file without writing it. That is larger than the whole 256 MiB
        // drive, so the size check must refuse it before anything is copied.
        val big = document("big.iso", ByteArray(0)).also { java.io.RandomAccessFile(file(it), "rw").use { f -> f.setLength(300L * 1024 * 1024) } }
        pick(big)
        answer(string(R.string.no_enough_space))
        assertNull(readIso("big.iso"))
    }

    @Test
    fun aCanceledCopyLeavesNoPartialFile() {
        installed()
        val slow = document("slow.iso", ByteArray(3 * 1024 * 1024))
        val release = CountDownLatch(1)
        // For this URI, the resolver hands out a SlowStream instead of the file's bytes, so the
        // copy stalls after 1 MiB.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(slow) { SlowStream(release) }
        pick(slow)
        // The cancel button appears with the progress view; seeing it means the copy has started.
        idleUntil { activity.findViewById<Button>(R.id.progress_cancel)?.visibility == View.VISIBLE }
        activity.findViewById<Button>(R.id.progress_cancel).performClick()
        answer(string(R.string.are_you_sure_you_want_to_cancel_the_process))
        // Releasing the stream after the cancel is confirmed lets the stalled copy thread return
        // and act on the cancel.
        release.countDown()
        // Passes only when the main view is back and no slow.iso is left on the drive.
        idleUntil { activity.findViewById<View>(R.id.mainView).visibility == View.VISIBLE && readIso("slow.iso") == null }
    }

    /** A progress view that keeps the speeds it is shown. */
    class Speeds : Fragment(), ProgressDialogFragmentInterface {
        val shown = mutableListOf<Long>()
        override fun updateDialog(title: String?, message: String?, progress: Float?, max: Float?) {}
        override fun updateProgress(fileName: String?, path: String?, value: Float, max: Float, speed: Long, onCancel: (() -> Unit)?) {
            // Only the speed is kept, one entry per updateProgress call.
            shown += speed
        }
        override fun reset() {}
    }

    @Test
    fun theSpeedIsTheBytesOfEachHalfSecondOverItsTime() {
        val speeds = Speeds()
        // Each round uses a new tracker over the same view, so shown must grow by exactly two per
        // round, and the second onProgress must add none.
        for (copy in 1..2) {
            val tracker = CopyProgressTracker(speeds, "linux.iso", CopyItem("src", "/ISOs/linux.iso", null), Ref.BooleanRef())
            tracker.onStart(100_000_000)
            // 600 ms is past the 500 ms window, so the following progress gets shown.
            Thread.sleep(600)
            tracker.onProgress(6_000_000)
            tracker.onProgress(7_000_000) // within 500 ms of the last: not shown
            // 6,000,000 bytes in 600 ms or a little more: 10,000 bytes per ms or a little less.
            assertEquals(2 * copy, speeds.shown.size)
            // The range allows for sleep overshoot: 6,000,000 bytes over 750 ms would still give
            // 8,000.
            assertTrue(speeds.shown.last() in 8_000..10_000)
        }
    }
}
