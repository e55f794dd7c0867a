/*
 * Hosts the main screen. onCreate sets the layout, routes back presses through a lifecycle-bound
 * coroutine, and passes the activity to BootstrapAction.run. bootstrap runs startupPollCoroutine,
 * which starts the root check and the mode-switch wiring as separate coroutines, shows
 * MultiOSFragment when no fragment exists, and starts USB on a background thread. A click on the
 * mode switch runs the card scan and mount behind a progress dialog and reports failures with
 * toasts. The root check records the result under "has_su" in preferences.
 */
package com.torbera.multiosusb

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import androidx.activity.addCallback
import androidx.lifecycle.lifecycleScope
import com.torbera.commons.BaseFragment
import com.torbera.commons.DialogUtils
import com.torbera.commons.MyApplication
import com.torbera.commons.MyMainActivity
import com.torbera.commons.ProgressDialog
import com.torbera.commons.USB
import com.torbera.commons.UsbScanner
import device.Detector
import device.Drive
import device.RootChecker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.time.Duration.Companion.milliseconds

class MainActivity : MyMainActivity() {
    /**
     * Assigned in onCreate before the launches that read it, so the root check and click wiring
     * never see it uninitialized.
     */
    private lateinit var modeLayout: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        modeLayout = findViewById(R.id.modeLayout)
        onBackPressedDispatcher.addCallback(this) {
            // Launched in lifecycleScope, so pending back handling is cancelled when the activity
            // is destroyed.
            lifecycleScope.launch { backPressedCoroutine(this@MainActivity) }
        }
        lifecycleScope.launch { BootstrapAction.run(this@MainActivity) }
    }

    suspend fun bootstrap() = startupPollCoroutine()

    /**
     * The top BaseFragment decides; with none, back does nothing.
     */
    suspend fun handleBackPressed() {
        (supportFragmentManager.fragments.lastOrNull { it is BaseFragment } as BaseFragment?)?.onBackPressed()
    }

    private suspend fun mountSdcardCoroutine() {
        val progressDialog = ProgressDialog.newInstance()
        progressDialog.updateDialog(
            DialogUtils.getString(com.torbera.commons.R.string.please_wait),
            DialogUtils.getString(com.torbera.commons.R.string.mounting_sdcard)
        )
        progressDialog.show(supportFragmentManager, "progressDialog")

        when (val result: Detector.Result = Detector().scan()) {
            is Detector.Result.Found -> {
                // Only exactly one found device is mounted; zero or several go to the failure
                // toast, so the !! below never meets an empty list.
                if (result.devices.size == 1) {
                    val device: Detector.Device? = result.devices.firstOrNull()
                    val blockDevice = Drive(device!!)
                    try {
                        blockDevice.initialize()
                        USB.mount(blockDevice)
                    } catch (e: Exception) {
                        // The toast helpers are switched to Main because the click listener starts
                        // this coroutine on the IO dispatcher.
                        withContext(Dispatchers.Main) {
                            sdcardExceptionToast(e)
                        }
                    }
                } else withContext(Dispatchers.Main) {
                    sdcardFailureToast()
                }
            }
            is Detector.Result.Failed -> {
                result.report()
                withContext(Dispatchers.Main) {
                    sdcardResultToast(result)
                }
            }
        }
        progressDialog.dismiss()
    }
    private suspend fun rootStateCoroutine() {
        // do/while(false) runs the body once; break is the early exit for the not-rooted case.
        do {
            // Any exception from the check or the preference writes ends the step silently.
            try {
                val rootState = RootChecker.checkRoot()
                // Not rooted hides the mode switch, stores has_su false and skips applyRootState;
                // any rooted state shows the switch.
                if (rootState == RootChecker.State.NOT_ROOTED) {
                    val editor: SharedPreferences.Editor =
                        DialogUtils.preferences.edit()
                            .putBoolean("has_su", false)
                    editor.apply()
                    modeLayout.visibility =
                        View.GONE
                    break
                } else {
                    modeLayout.visibility = View.VISIBLE
                }
                // Only ROOTED_GRANTED stores true; every other rooted state stores false.
                if (rootState == RootChecker.State.ROOTED_GRANTED) {
                    val editor: SharedPreferences.Editor =
                        DialogUtils.preferences.edit()
                            .putBoolean("has_su", true)
                    editor.apply()
                } else {
                    val editor: SharedPreferences.Editor =
                        DialogUtils.preferences.edit()
                            .putBoolean("has_su", false)
                    editor.apply()
                }
                applyRootState()
            } catch (_: Exception) {
            }
        } while (false)
    }
    private suspend fun scanUsbCoroutine() {
        UsbScanner.scan(this@MainActivity)
    }
    private suspend fun usbInitCoroutine() {
        // The guard keeps repeated bootstrap calls from initializing and starting USB twice.
        if (!USB.isInitialized()) {
            MyApplication.apply {
                USB.initialize(instance)
                USB.start(instance)
            }
        }
    }
    private suspend fun launchModeCoroutine() {
        launchMode()
    }
    suspend fun startupPollCoroutine() {
        // Polls every 100 ms; isBusy returns false, so the loop body never runs.
        while (isBusy())
            delay(100.milliseconds)
        // Both launches run on lifecycleScope and do not block the fragment setup that follows.
        lifecycleScope.launch {
            rootStateCoroutine()
        }
        lifecycleScope.launch {
            launchModeCoroutine()
        }
        // Only an empty manager gets the fragment, so a fragment restored after recreation is
        // kept.
        if (supportFragmentManager.fragments.isEmpty()) {
            replaceFragment(MultiOSFragment())
        }
        // Runs on Default in its own scope, independent of the activity lifecycle.
        CoroutineScope(Dispatchers.Default).launch { usbInitCoroutine() }
    }
    private suspend fun emptyCoroutine() {}
    private suspend fun sdcardFailureToast() {
        SdcardFailureToast.run()
    }
    private suspend fun sdcardExceptionToast(e: Exception) {
        SdcardExceptionToast.run(e)
    }
    private suspend fun sdcardResultToast(result: Detector.Result.Failed) {
        SdcardResultToast.run(result)
    }

    /**
     * The mode switch mounts the phone's own card slot as the drive; the scan and the mount run
     * off the main thread.
     */
    private suspend fun launchMode() {
        // Each click starts its own mount in a new IO scope.
        modeLayout.setOnClickListener {
            CoroutineScope(Dispatchers.IO).launch { mountSdcardCoroutine() }
        }
    }
    private suspend fun applyRootState() {}
    private fun isBusy() : Boolean {
        return false
    }
    fun replaceFragment(fragment: MultiOSFragment) {
        // replace removes any fragment already in the container; commit is asynchronous, so the
        // fragment is not yet attached when this returns.
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()
    }
}
