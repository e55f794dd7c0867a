/*
 * Tests MainActivity's four pickers, MixButton's click guard and back handling while a job runs.
 * Each picker is driven through Robolectric's shadow activity. The test answers the intent the
 * picker started, then idles the main looper so queued work runs. It then checks that the callback
 * fired exactly once and that all four callback slots in MyApplication are back to null.
 */
package com.torbera.multiosusb

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.torbera.commons.MixButton
import com.torbera.commons.MyApplication
import com.torbera.commons.ProgressDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class PickerTest : AppTest() {
    /**
     * Each entry starts one picker on the given activity and passes it the callback that receives
     * the result code and the data Intent.
     */
    private val pickers = listOf<(MainActivity, (Int, Intent?) -> Unit) -> Unit>(
        { a, c -> a.pickFile(c) }, { a, c -> a.pickMultiFile(c) }, { a, c -> a.pickDirectory(c) }, { a, c -> a.pickFromInternet(c) }
    )

    private fun callbacks() = MyApplication.instance.run {
        listOf(filePickerCallback, multiFilePickerCallback, directoryPickerCallback, internetPickerCallback)
    }

    @Test
    fun eachPickerAnswersOnceThenForgetsItsCallback() {
        start()
        // Every picker is tried with both OK and CANCELED, so eight rounds; each round must hand
        // back the code and the same Intent unchanged.
        for (pick in pickers) for (code in listOf(Activity.RESULT_OK, Activity.RESULT_CANCELED)) {
            val answers = mutableListOf<Pair<Int, Intent?>>()
            pick(activity) { c, d -> answers += c to d }
            val started = shadowOf(activity).nextStartedActivityForResult
            val data = Intent().setData(Uri.parse("content://test.docs/a.iso"))
            shadowOf(activity).receiveResult(started.intent, code, data)
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(code to data), answers)
            // Checking all four slots, not only this picker's, shows that no callback is left over
            // for the next round.
            assertTrue(callbacks().all { it == null })
        }
    }

    @Test
    fun aPickerWithNoAppToAnswerIsCanceled() {
        start()
        // Makes starting an intent that no activity resolves fail, so each picker takes its no-app
        // path, answers CANCELED and shows the toast.
        shadowOf(MyApplication.instance).checkActivities(true)
        // Only the first three pickers; the internet picker is not part of this case.
        for (pick in pickers.take(3)) {
            val answers = mutableListOf<Int>()
            pick(activity) { c, _ -> answers += c }
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf(Activity.RESULT_CANCELED), answers)
            assertEquals("No app can handle file picking", ShadowToast.getTextOfLatestToast())
        }
        assertTrue(callbacks().all { it == null })
    }

    @Test
    fun aMixButtonTakesOneClickASecondAndNoneUnderAProgressDialog() {
        start()
        var clicks = 0
        val button = activity.findViewById<MixButton>(R.id.btnInstall).apply { setOnClickListener { clicks++ } }
        button.performClick()
        button.performClick()
        assertEquals(1, clicks)

        // Waits out the one second after the accepted click, so the clicks under and after the
        // dialog are judged by the dialog alone, not by the time guard.
        Thread.sleep(1000)
        val dialog = ProgressDialog.getInstance()
        dialog.show(activity.supportFragmentManager, null)
        shadowOf(Looper.getMainLooper()).idle()
        button.performClick()
        assertEquals(1, clicks)
        dialog.dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        button.performClick()
        assertEquals(2, clicks)
    }

    @Test
    fun backDoesNothingWhileAJobRunsAndLeavesAfter() {
        start()
        // While isProcessing is true, back is swallowed and the activity stays open; once it is
        // false, back finishes the activity.
        MyApplication.AppModel.instance.isProcessing.value = true
        activity.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(activity.isFinishing)

        MyApplication.AppModel.instance.isProcessing.value = false
        activity.onBackPressedDispatcher.onBackPressed()
        idleUntil { activity.isFinishing }
    }
}
