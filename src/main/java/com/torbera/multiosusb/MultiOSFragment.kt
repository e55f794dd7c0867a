/*
 * Runs a screen that works on a connected USB device: it installs, updates or clears the device,
 * copies a picked ISO file onto it and downloads a file to it. Two observers tie shared state to
 * the UI. USB.isConnected drives usbAvailabilityHandler and loadUI, which enable the buttons and
 * fill in the package and device version texts. appModel.isProcessing swaps the main view for the
 * shared progress fragment. Install, update and clear first charge 2 coins, then set isProcessing
 * and hand off to ProcessManager, whose result reaches a flow object on the main thread; copy and
 * download check free space first and handle existing-file and canceled results.
 */
package com.torbera.multiosusb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import androidx.documentfile.provider.DocumentFile
import androidx.fragment.app.FragmentContainerView
import androidx.fragment.app.commitNow
import androidx.lifecycle.Observer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.commons.BaseFragment
import com.torbera.commons.CoinsManager
import com.torbera.commons.MixButton
import com.torbera.commons.MyApplication
import com.torbera.commons.MyMainActivity
import com.torbera.commons.USB
import filesystem.FileSystem
import filesystem.PickResult
import com.torbera.commons.DialogUtils
import com.torbera.commons.ProgressDialog
import com.torbera.commons.R
import fileaccess.UriFileAccess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.copy.progress.ProcessManager
import app.usb.setup.UsbImageWriter

/**
 * Serves as its own click listener for all five buttons, and onClick dispatches on the view id.
 * The lateinit views are bound only in onViewCreated, so onClick and loadUI must not run before
 * that.
 */
class MultiOSFragment : BaseFragment(), View.OnClickListener {

    /**
     * Shared singleton that holds isProcessing, usbAvailable and the reused progressFragment.
     * usbAvailabilityHandler reaches the same instance through MyApplication.AppModel.instance.
     */
    val appModel: MyApplication.AppModel = MyApplication.AppModel.instance

    /**
     * LiveData observers are not suspend functions, so each emission starts a new coroutine on
     * MainScope (main dispatcher) to run the suspend usbAvailabilityHandler.
     */
    private val loadingObserver = Observer<Boolean> { isUsbValid ->
        MainScope().launch {
            usbAvailabilityHandler(isUsbValid)
        }
    }

    // Shows the progress fragment in place of the main view while a process is running
    private val processingObserver: (Boolean) -> Unit = { isProcessing ->
        if (isProcessing) {
            mainView.visibility = View.GONE
            progressView.visibility = View.VISIBLE
            // The progress fragment is tagged with its class name, so this lookup finds it if an
            // earlier process left it attached.
            val fragment = getSafeFragmentManager()
                ?.findFragmentByTag(appModel.progressFragment.javaClass.name)
            if (fragment == null) {
                // commitNow runs the transaction synchronously. allowStateLoss lets it run even
                // after state is saved, which can happen because this observer is registered with
                // observeForever and fires regardless of the fragment's lifecycle state.
                getSafeFragmentManager()?.commitNow(allowStateLoss = true) {
                    add(progressView.id, appModel.progressFragment, appModel.progressFragment.javaClass.name)
                }
            } else {
                // Removing and re-adding in one transaction reattaches the single shared
                // progressFragment instance to progressView for the new process.
                getSafeFragmentManager()?.commitNow(allowStateLoss = true) {
                    remove(fragment)
                    add(progressView.id, appModel.progressFragment, appModel.progressFragment.javaClass.name)
                }
            }
        } else {
            mainView.visibility = View.VISIBLE
            progressView.visibility = View.GONE
            // The same progressFragment instance is reused for every launch, so it is reset before
            // being detached.
            appModel.progressFragment.reset()
            val fragment = getSafeFragmentManager()
                ?.findFragmentByTag(appModel.progressFragment.javaClass.name)
            if (fragment != null) {
                getSafeFragmentManager()?.commitNow(allowStateLoss = true) {
                    remove(fragment)
                }
            }
        }
    }

    /**
     * Removing before adding leaves at most one registration per observer, even though onResume
     * can run many times. observeForever keeps both observers active after onPause until onDestroy
     * removes them.
     */
    private fun registerObservers() {
        USB.isConnected
            .removeObserver(loadingObserver)
        USB.isConnected
            .observeForever(loadingObserver)

        appModel.isProcessing
            .removeObserver(processingObserver)
        appModel.isProcessing
            .observeForever(processingObserver)
    }

    /**
     * Back is handled only when isProcessing is explicitly false. A null value, meaning it was
     * never set, is treated like a running process, and the method returns false.
     */
    override suspend fun onBackPressed(): Boolean {
        var handled = false
        if (appModel.isProcessing.value == false) {
            appModel.goBack()
            handled = true
        }
        return handled
    }

    override fun onResume() {
        super.onResume()
        registerObservers()
    }

    /**
     * Pairs with the observeForever registrations; without these removals the observers would keep
     * firing against this fragment after it is destroyed.
     */
    override fun onDestroy() {
        USB.isConnected
            .removeObserver(loadingObserver)
        appModel.isProcessing
            .removeObserver(processingObserver)
        super.onDestroy()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_multios, container, false)
        return view
    }

    /**
     * Each view field is assigned once per view in onViewCreated and read from coroutines on other
     * dispatchers. The internal ones are reachable by other classes in the module that receive
     * this fragment.
     */
    @Volatile
    private lateinit var mainView: ConstraintLayout
    @Volatile
    private lateinit var progressView: FragmentContainerView
    @Volatile
    private lateinit var tvTitle: TextView
    @Volatile
    private lateinit var tvMultiOS1: TextView
    @Volatile
    private lateinit var tvMultiOS2: TextView
    @Volatile
    internal lateinit var tvMultiOSInPackage: TextView
    @Volatile
    internal lateinit var tvMultiOSInDevice: TextView
    @Volatile
    private lateinit var btnInstall: MixButton
    @Volatile
    internal lateinit var btnUpdate: MixButton
    @Volatile
    private lateinit var btnClear: MixButton
    @Volatile
    internal lateinit var btnCopyISO: MixButton
    @Volatile
    internal lateinit var btnDownload: MixButton
    @Volatile
    private lateinit var chkAlign4k: CheckBox
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainView = view.findViewById(R.id.mainView)
        progressView = view.findViewById(R.id.progressView)
        tvTitle = view.findViewById(R.id.tv_title)
        tvMultiOS1 = view.findViewById(R.id.tv_multios_1)
        tvMultiOS2 = view.findViewById(R.id.tv_multios_2)
        tvMultiOSInPackage = view.findViewById(R.id.tv_multios_in_package)
        tvMultiOSInDevice = view.findViewById(R.id.tv_multios_in_device)
        btnInstall = view.findViewById(R.id.btnInstall)
        btnUpdate = view.findViewById(R.id.btnUpdate)
        btnClear = view.findViewById(R.id.btnClear)
        btnCopyISO = view.findViewById(R.id.btnCopy)
        btnDownload = view.findViewById(R.id.btnDownload)
        chkAlign4k = view.findViewById(R.id.chk_align4k)

        btnInstall.setOnClickListener(this)
        btnCopyISO.setOnClickListener(this)
        btnUpdate.setOnClickListener(this)
        btnClear.setOnClickListener(this)
        btnDownload.setOnClickListener(this)
        // The 4K alignment box starts checked every time the view is created. Its state is passed
        // to launchInstall.
        chkAlign4k.isChecked = true
        // A lifecycle-bound observer receives the current value once the view starts, so the
        // screen loads for the initial USB state without waiting for a change.
        USB.isConnected
            .observe(viewLifecycleOwner, loadingObserver)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        // An exception from restoring view state is printed and recorded to Crashlytics instead of
        // crashing the screen.
        try {
            super.onViewStateRestored(savedInstanceState)
        } catch (ex: Exception) {
            ex.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Same as onViewStateRestored: a failure while saving state is logged and recorded, and
        // the bundle may be left incomplete.
        try {
            super.onSaveInstanceState(outState)
        } catch (ex: Exception) {
            ex.printStackTrace()
            FirebaseCrashlytics.getInstance().recordException(ex)
        }
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.btnInstall -> {
                // Only an explicit true counts as connected; null or false makes the button do
                // nothing, without a message.
                if (USB.isConnected.value == true) {
                    // at least 100 MiB must be left for the installation
                    if (USB.availableSize < 104857600L) {
                        DialogUtils.showDialog(
                            DialogUtils.getString(R.string.error),
                            DialogUtils.getString(R.string.prevent_space_is_too_large),
                            DialogUtils.getString(R.string.ok)
                        )
                        return
                    }
                    // Charges 2 coins after showing the formatting warning. A false result means
                    // the coins were not taken and leads to the not-enough-coins dialog with a
                    // shortcut to get coins.
                    CoinsManager.consume(
                        2,
                        DialogUtils.getString(R.string.the_disk_will_be_formatted_and_all_data_will_be_lost), true
                    ) { res ->
                        if (!res) {
                            // The "toBeRestored" preference key is cleared on every path where no
                            // process ends up running.
                            DialogUtils.preferences.edit { remove("toBeRestored") }
                            DialogUtils.showDialog(
                                DialogUtils.getString(R.string.error),
                                getString(R.string.you_don_t_have_enough_coins_to_start_processing_required_coins, 2),
                                getString(R.string.get_coins),
                                DialogUtils.getString(R.string.close),
                                { CoinsManager.showGetCoins() }
                            )
                        } else {
                            // The flag is posted to the main thread, so it may be set only after
                            // launchInstall has already been called.
                            MainScope().launch { appModel.isProcessing.value = true }
                            try {
                                // USB.device is asserted non-null here; if it is null, the
                                // exception is caught below like any launch failure.
                                ProcessManager.launchInstall(
                                    USB.device!!,
                                    chkAlign4k.isChecked,
                                    0L,
                                    appModel.progressFragment
                                ) {
                                    // The completion result is asserted non-null and passed to
                                    // InstallFlow on the main thread, because the flow touches
                                    // views.
                                    withContext(Dispatchers.Main) { InstallFlow(this@MultiOSFragment)(it!!) }
                                }
                            } catch (e: Exception) {
                                // Only exceptions thrown while starting the launch land here. The
                                // 2 coins are refunded, the preference key is cleared and
                                // isProcessing goes back to false.
                                e.printStackTrace()
                                CoinsManager.refund(2)
                                DialogUtils.preferences.edit { remove("toBeRestored") }
                                MainScope().launch { appModel.isProcessing.value = false }
                            }
                        }
                    }
                }
            }

            // Same coin, launch and refund pattern as install, but with no free-space check. The
            // message tells the user ISO files stay unchanged, and USB.device is passed without a
            // non-null assertion.
            R.id.btnUpdate -> {
                if (USB.isConnected.value == true)
                    CoinsManager.consume(
                        2,
                        DialogUtils.getString(R.string.upgrade_operation_is_safe_iso_files_will_be_unchanged), true
                    ) { res ->
                        if (!res) {
                            DialogUtils.preferences.edit { remove("toBeRestored") }
                            DialogUtils.showDialog(
                                DialogUtils.getString(R.string.error),
                                getString(R.string.you_don_t_have_enough_coins_to_start_processing_required_coins, 2),
                                getString(R.string.get_coins),
                                DialogUtils.getString(R.string.close),
                                { CoinsManager.showGetCoins() }
                            )
                        } else {
                            MainScope().launch { appModel.isProcessing.value = true }
                            try {
                                ProcessManager.launchUpdate(
                                    USB.device,
                                    appModel.progressFragment
                                ) {
                                    withContext(Dispatchers.Main) { UpdateFlow(this@MultiOSFragment, it!!) }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                CoinsManager.refund(2)
                                DialogUtils.preferences.edit { remove("toBeRestored") }
                                MainScope().launch { appModel.isProcessing.value = false }
                            }
                        }
                    }
            }

            // Shows the same formatting warning as install but starts a clean, with its result
            // handled by CleanFlow.
            R.id.btnClear -> {
                if (USB.isConnected.value == true)
                    CoinsManager.consume(
                        2,
                        DialogUtils.getString(R.string.the_disk_will_be_formatted_and_all_data_will_be_lost), true
                    ) { res ->
                        if (!res) {
                            DialogUtils.preferences.edit { remove("toBeRestored") }
                            DialogUtils.showDialog(
                                DialogUtils.getString(R.string.error),
                                getString(R.string.you_don_t_have_enough_coins_to_start_processing_required_coins, 2),
                                getString(R.string.get_coins),
                                DialogUtils.getString(R.string.close),
                                { CoinsManager.showGetCoins() }
                            )
                        } else {
                            MainScope().launch { appModel.isProcessing.value = true }
                            try {
                                ProcessManager.launchClean(
                                    USB.device,
                                    appModel.progressFragment
                                ) {
                                    withContext(Dispatchers.Main) { CleanFlow(this@MultiOSFragment, it!!) }
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                CoinsManager.refund(2)
                                DialogUtils.preferences.edit { remove("toBeRestored") }
                                MainScope().launch { appModel.isProcessing.value = false }
                            }
                        }
                    }
            }

            R.id.btnCopy -> {
                // Copying is not gated on the connection here; startCopyISO checks it first. The
                // copy runs on the IO dispatcher because it reads the file length and free space.
                DialogUtils.pickFile("r") { result ->
                    try {
                        when (result.status) {
                            FileSystem.Status.SUCCESS -> {
                                if (result.data != null) {
                                    CoroutineScope(Dispatchers.IO).launch {
                                        startCopyISO(USB.fileSystem!!, result.data!!)
                                    }
                                }
                            }

                            // The picker's own message follows the generic error text on a new
                            // line. Any other status, such as the user canceling the picker, is
                            // ignored.
                            FileSystem.Status.FAILED -> {
                                DialogUtils.showDialog(
                                    DialogUtils.getString(R.string.error),
                                    DialogUtils.getString(R.string.error_open_file) + "\n" + result.message,
                                    DialogUtils.getString(R.string.ok)
                                )
                            }

                            else -> {}
                        }
                    } catch (e: Exception) {
                        // errors while handling the picked file are ignored
                    }
                }
            }

            R.id.btnDownload -> {
                // The picker answers with a map. When "res" is true it carries url, path and size;
                // size is read as any Number, so for example 3.0E9 becomes 3000000000L.
                DialogUtils.pickDownload { result ->
                    try {
                        if (result["res"] == true) {
                            // A successful pick while the USB is disconnected is silently dropped.
                            if (USB.isConnected.value == true) {
                                CoroutineScope(Dispatchers.IO).launch {
                                    startDownload(
                                        USB.fileSystem!!,
                                        result["url"] as String,
                                        result["path"] as String,
                                        (result["size"] as Number).toLong()
                                    )
                                }
                            }
                        } else {
                            // The error dialog appears only when a non-empty "msg" exists, but it
                            // shows the generic download-error text rather than msg itself.
                            val msg = result["msg"] as String?
                            if (!msg.isNullOrEmpty()) {
                                DialogUtils.showDialog(
                                    DialogUtils.getString(R.string.error),
                                    DialogUtils.getString(R.string.error_download_file),
                                    DialogUtils.getString(R.string.ok)
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // errors while handling the selected download are ignored
                    }
                }
            }
        }
    }

    /**
     * Shows a loading dialog, updates button states from the current texts, loads the package
     * version once, then reads the device version. The dialog is dismissed on every path. Example:
     * valid USB with an empty device text enables only install and clear.
     */
    internal suspend fun loadUI(isUsbValid: Boolean) {
        ProgressDialog.getInstance().updateDialog(
            DialogUtils.getString(R.string.loading),
            DialogUtils.getString(R.string.please_wait)
        )
        ProgressDialog.getInstance().show(
            MyMainActivity.instance!!.supportFragmentManager, null
        )
        withContext(Dispatchers.Main) {
            // On a valid USB the previous device text is kept until DeviceTextUpdater writes the
            // freshly read version below.
            tvMultiOSInDevice.text = if (isUsbValid) tvMultiOSInDevice.text else ""
            btnUpdate.isEnabled = tvMultiOSInDevice.text.isNotEmpty() && isUsbValid
            btnCopyISO.isEnabled = tvMultiOSInDevice.text.isNotEmpty() && isUsbValid
            btnDownload.isEnabled = tvMultiOSInDevice.text.isNotEmpty() && isUsbValid
            btnInstall.isEnabled = isUsbValid
            btnClear.isEnabled = isUsbValid
        }
        // The package version is read only while its text is empty, so after one successful fill
        // later reloads skip this disk read.
        if (tvMultiOSInPackage.text.isEmpty()) {
            withContext(Dispatchers.IO) {
                val ver =
                    UsbImageWriter.getPackageVersion(MyApplication.instance)
                withContext(Dispatchers.Main) {
                    // A null version is passed on as an empty string.
                    PackageTextUpdater(this@MultiOSFragment, ver ?: "")()
                }
            }
        }
        if (isUsbValid) {
            withContext(Dispatchers.IO) {
                try {
                    val version =
                        UsbImageWriter.getDeviceVersion(USB.device!!)
                    withContext(Dispatchers.Main) {
                        DeviceTextUpdater(this@MultiOSFragment, version ?: "")()
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                    FirebaseCrashlytics.getInstance().recordException(ex)
                } finally {
                    ProgressDialog.getInstance().dismiss()
                }
            }
        } else
            ProgressDialog.getInstance().dismiss()
    }

    /**
     * Called on the IO dispatcher from onClick, or again through callStartCopyISO. The connection
     * is checked first, because the picker callback does not check it.
     */
    private suspend fun startCopyISO(
        fs: FileSystem,
        uriFileAccess: UriFileAccess
    ) {
        if (USB.isConnected.value != true) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.error),
                DialogUtils.getString(R.string.device_removed),
                DialogUtils.getString(R.string.ok)
            )
            return
        }
        ProgressDialog.getInstance().updateDialog(
            DialogUtils.getString(R.string.loading),
            DialogUtils.getString(R.string.please_wait)
        )
        val activity = MyMainActivity.instance!!
        val fragmentManager = activity.supportFragmentManager
        ProgressDialog.getInstance().show(fragmentManager, null)
        val fileSize = uriFileAccess.length()
        // Equal sizes count as too large. For example, a 4 GiB file with exactly 4 GiB free is
        // refused.
        if (fileSize >= fs.getFreeSpace()) {
            ProgressDialog.getInstance().dismiss()
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.error),
                DialogUtils.getString(R.string.no_enough_space),
                DialogUtils.getString(R.string.ok)
            )
            return
        }
        ProgressDialog.getInstance().dismiss()
        // The flag is set on the main thread, so it may switch only after the copy has begun.
        MainScope().launch {
            appModel.isProcessing.value = true
        }
        // The file goes to /ISOs/ under its picked name. fromSingleUri is asserted non-null, so an
        // unusable URI throws here.
        ProcessManager.launchCopyDocumentFileToFile(
            fs,
            DocumentFile.fromSingleUri(
                MyApplication.instance, uriFileAccess.uri
            )!!,
            "/ISOs/" + uriFileAccess.name, true, appModel.progressFragment
        ) {
            // The completion result is asserted non-null, and copyIsoResultHandler decides what
            // happens to the open file.
            copyIsoResultHandler(it!!, uriFileAccess, fs)
        }
    }

    /**
     * Follows the same space-check order as startCopyISO, using the length reported by the picker.
     * It is re-entered through callStartDownload after an existing file is replaced.
     */
    private suspend fun startDownload(
        fs: FileSystem,
        url: String,
        filePath: String,
        length: Long
    ) {
        ProgressDialog.getInstance().updateDialog(
            DialogUtils.getString(R.string.loading),
            DialogUtils.getString(R.string.please_wait)
        )
        val activity = MyMainActivity.instance!!
        val fragmentManager = activity.supportFragmentManager
        ProgressDialog.getInstance().show(fragmentManager, null)
        if (length >= fs.getFreeSpace()) {
            ProgressDialog.getInstance().dismiss()
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.error),
                DialogUtils.getString(R.string.no_enough_space),
                DialogUtils.getString(R.string.ok)
            )
            return
        }
        ProgressDialog.getInstance().dismiss()
        MainScope().launch {
            appModel.isProcessing.value = true
        }
        ProcessManager.launchDownload(
            fs, url, filePath, length, appModel.progressFragment
        ) { res ->
            MainScope().launch {
                downloadProgressReset()
            }
            if (res?.status != FileSystem.Status.SUCCESS) {
                when (res?.status) {
                    // Confirming the replace deletes the existing file and restarts the same
                    // download with the same url, path and length.
                    FileSystem.Status.ERROR_EXIST -> {
                        DialogUtils.showDialog(
                            DialogUtils.getString(R.string.error),
                            DialogUtils.getString(R.string.file_already_exist_replace_it),
                            DialogUtils.getString(R.string.ok),
                            DialogUtils.getString(R.string.cancel),
                            {
                                deleteThenCopyHandler(fs, filePath, url, length, res!!)
                            }
                        )
                    }

                    FileSystem.Status.CANCELED -> {
                        // A canceled download leaves a partial file at filePath, which is deleted
                        // on the IO dispatcher.
                        CoroutineScope(Dispatchers.IO).launch {
                            fileDeleteHandler(fs, filePath)
                        }
                    }

                    else -> {}
                }
            }
        }
    }
    /**
     * Clears the loading state on the main thread, then decides whether the open iso file is
     * closed now or later.
     */
    private suspend fun copyIsoResultHandler(
        result: PickResult<Unit>,
        iso: UriFileAccess,
        fs: FileSystem
    ) {
        MainScope().launch {
            resetLoadingState()
        }
        // SUCCESS and the failures close iso here; on ERROR_EXIST the dialog's confirm action takes
        // over, and CANCELED closes it after deleting the partial file.
        if (result.status == FileSystem.Status.SUCCESS) {
            iso.close()
        } else if (result.status == FileSystem.Status.ERROR_EXIST) {
            // On confirm, DeleteIsoContinuation receives the file, this fragment and the result.
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.error),
                DialogUtils.getString(R.string.file_already_exist_replace_it),
                DialogUtils.getString(R.string.ok),
                DialogUtils.getString(R.string.cancel),
                { deleteIsoContinuation(fs, iso, result) },
            )

        } else if (result.status == FileSystem.Status.CANCELED) {
            withContext(Dispatchers.IO) {
                closeIsoContinuation(fs, iso)
            }
        } else {
            iso.close()
        }
    }

    /**
     * Delegates to a helper object built around this fragment; each of the next two wrappers does
     * the same with its own helper.
     */
    private suspend fun resetLoadingState() {
        ResetLoadingStateContinuation(this).resetLoadingState()
    }

    private suspend fun deleteIsoContinuation(
        fs: FileSystem,
        iso: UriFileAccess,
        result: PickResult<Unit>
    ) {
        DeleteIsoContinuation(fs, iso, this, result).deleteIso()
    }

    private suspend fun closeIsoContinuation(fs: FileSystem, iso: UriFileAccess) {
        CloseIsoContinuation(fs, iso).closeIso()
    }

    /**
     * A failed delete shows its message and stops. A successful one restarts the download, which
     * runs the free-space check again and may end up back here.
     */
    private suspend fun deleteThenCopyHandler(
        fs: FileSystem,
        path: String,
        url: String,
        size: Long,
        result: PickResult<Unit>
    ) {
        val deleteResult = fs.delete(path)
        if (deleteResult.status != FileSystem.Status.SUCCESS) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.error),
                DialogUtils.getString(R.string.can_not_delete_file) + "\n" + deleteResult.message,
                DialogUtils.getString(R.string.ok),
            )
        } else {
            callStartDownload(fs, url, path, size)
        }
    }

    /**
     * LiveData.value may only be set on the main thread, which is why the download callback
     * launches this on MainScope.
     */
    private suspend fun downloadProgressReset() {
        appModel.isProcessing.value = false
    }

    private suspend fun fileDeleteHandler(fs: FileSystem, path: String) {
        // The delete result is not checked, so a failed cleanup goes unnoticed.
        fs.delete(path)
    }

    private suspend fun usbAvailabilityHandler(isUsbValid: Boolean) {
        // Reload the UI only when the availability actually changed
        if (MyApplication.AppModel.instance.usbAvailable.value != isUsbValid) {
            MyApplication.AppModel.instance.usbAvailable.value = isUsbValid
            callLoadUI(isUsbValid)
        }

        // Also reloads while the package text is still empty, independent of the check above.
        if (tvMultiOSInPackage.text.isEmpty()) {
            callLoadUI(isUsbValid)
        }
    }

    /**
     * The call wrappers are internal, so other classes in the module can rerun these private
     * steps.
     */
    internal suspend fun callLoadUI(isUsbValid: Boolean) {
        loadUI(isUsbValid)
    }

    internal suspend fun callStartCopyISO(fs: FileSystem, iso: UriFileAccess) {
        startCopyISO(fs, iso)
    }

    internal suspend fun callStartDownload(
        fs: FileSystem,
        url: String,
        path: String,
        size: Long
    ) {
        startDownload(fs, url, path, size)
    }
}
