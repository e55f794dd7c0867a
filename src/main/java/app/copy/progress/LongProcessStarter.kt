/*
 * Runs one of three long drive jobs, chosen by a string id (install, update or clean), on the IO
 * dispatcher while it drives a progress dialog and reports the outcome to the user. The job's
 * settings come from ProcessManager.maintenanceTask, which also supplies the dialog to drive; if
 * it has no listener, a new ProgressDialog is built and shown on the current main activity. Each
 * branch checks its arguments, sets the dialog to 0 of 100, runs the matching UsbImageWriter call
 * with a progress callback, and then sets the dialog to 100. Once the activity check has passed,
 * both a normal result and a thrown exception remount the USB device and go to finishProcess,
 * which dismisses the dialog and shows success or an error on the main thread.
 */
package app.copy.progress

import filesystem.FileSystem
import filesystem.PickResult
import android.annotation.SuppressLint
import androidx.fragment.app.Fragment
import com.torbera.commons.DialogUtils
import com.torbera.commons.MyApplication
import com.torbera.commons.MyMainActivity
import com.torbera.commons.ProgressDialog
import com.torbera.commons.ProgressDialogFragmentInterface
import com.torbera.commons.R
import com.torbera.commons.USB
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.usb.setup.UsbImageWriter

object LongProcessStarter {
    @SuppressLint("MissingPermission")
    suspend fun startLongProcess(id: String?): PickResult<Unit> {
        return withContext(Dispatchers.IO) {
            // Without a main activity nothing can host a dialog, so the call fails at once with no
            // message, and it returns before finishProcess, so no error dialog appears.
            val activity = MyMainActivity.instance ?: return@withContext PickResult<Unit>(
                FileSystem.Status.FAILED
            )
            val args = ProcessManager.maintenanceTask
            // When the task carries a listener, it is cast to Fragment and reused as the dialog;
            // when there is no task or no listener, a new ProgressDialog is created.
            val progressDialog: Fragment = args?.listener as Fragment? ?: ProgressDialog.newInstance()

            try {
                // Every known id follows the same steps: fail on missing arguments or source, set
                // the dialog to 0 of 100, run the writer, then set the bar to 100 so it ends full
                // even if the last callback reported less.
                val result = when (id) {
                    "install" -> {
                        val title = DialogUtils.getString(R.string.installing_multios)
                        if (args == null) {
                            PickResult<Unit>(FileSystem.Status.FAILED, message = "null multios args")
                        } else {
                            if (args.source == null) {
                                PickResult<Unit>(FileSystem.Status.FAILED, message = "null device")
                            } else {
                                // This code shows a ProgressDialog itself, while a dialog that
                                // only implements ProgressDialogFragmentInterface is updated but
                                // never shown here.
                                if (progressDialog is ProgressDialog) {
                                    progressDialog.updateDialog(
                                        DialogUtils.getString(R.string.please_wait),
                                        title,
                                        0f,
                                        100f
                                    )
                                    // Any exception from show is swallowed, so the write still
                                    // runs even when the dialog cannot be displayed.
                                    try {
                                        progressDialog.show(activity.supportFragmentManager, null)
                                    } catch (_: Exception) {
                                    }
                                } else if (progressDialog is ProgressDialogFragmentInterface) {
                                    progressDialog.updateDialog(
                                        DialogUtils.getString(R.string.please_wait),
                                        title,
                                        0f,
                                        100f
                                    )
                                }

                                // args.start and args.align are passed straight to the writer, and
                                // each Int progress value it reports reaches the dialog as a float
                                // against a max of 100, e.g. 42 becomes 42f.
                                val installResult = UsbImageWriter.writeImage(
                                    MyApplication.instance,
                                    args.source!!,
                                    start = args.start,
                                    align = args.align
                                ) {
                                    updateInstallProgress(progressDialog, it)
                                }
                                if (progressDialog is ProgressDialog) {
                                    progressDialog.updateDialog(progress = 100f, max = 100f)
                                } else if (progressDialog is ProgressDialogFragmentInterface) {
                                    progressDialog.updateDialog(progress = 100f, max = 100f)
                                }
                                installResult
                            }
                        }
                    }

                    "update" -> {
                        val title = DialogUtils.getString(R.string.updating_multios)
                        if (args == null) {
                            PickResult<Unit>(FileSystem.Status.FAILED, message = "null multios args")
                        } else {
                            if (args.source == null) {
                                PickResult<Unit>(FileSystem.Status.FAILED, message = "null device")
                            } else {
                                if (progressDialog is ProgressDialog) {
                                    progressDialog.updateDialog(
                                        DialogUtils.getString(R.string.please_wait),
                                        title,
                                        0f,
                                        100f
                                    )
                                    try {
                                        progressDialog.show(activity.supportFragmentManager, null)
                                    } catch (_: Exception) {
                                    }
                                } else if (progressDialog is ProgressDialogFragmentInterface) {
                                    progressDialog.updateDialog(
                                        DialogUtils.getString(R.string.please_wait),
                                        title,
                                        0f,
                                        100f
                                    )
                                }
                                // Unlike install, this branch calls format and passes no start or
                                // align values.
                                val updateResult = UsbImageWriter.format(
                                    MyApplication.instance,
                                    args.source!!
                                ) {
                                    updateUpdateProgress(progressDialog, it)
                                }
                                if (progressDialog is ProgressDialog) {
                                    progressDialog.updateDialog(progress = 100f, max = 100f)
                                } else if (progressDialog is ProgressDialogFragmentInterface) {
                                    progressDialog.updateDialog(progress = 100f, max = 100f)
                                }
                                updateResult
                            }
                        }
                    }

                    "clean" -> {
                        val title = DialogUtils.getString(R.string.cleaning_multios)
                        if (args == null) {
                            PickResult<Unit>(FileSystem.Status.FAILED, message = "null multios args")
                        } else {
                            if (args.source == null) {
                                PickResult<Unit>(FileSystem.Status.FAILED, message = "null device")
                            } else {
                                if (progressDialog is ProgressDialog) {
                                    progressDialog.updateDialog(
                                        DialogUtils.getString(R.string.please_wait),
                                        title,
                                        0f,
                                        100f
                                    )
                                    try {
                                        progressDialog.show(activity.supportFragmentManager, null)
                                    } catch (_: Exception) {
                                    }
                                } else if (progressDialog is ProgressDialogFragmentInterface) {
                                    progressDialog.updateDialog(
                                        DialogUtils.getString(R.string.please_wait),
                                        title,
                                        0f,
                                        100f
                                    )
                                }
                                // Clean also takes only the source, with progress forwarded
                                // through updateCleanProgress.
                                val cleanResult = UsbImageWriter.clean(
                                    MyApplication.instance,
                                    args.source!!
                                ) {
                                    updateCleanProgress(progressDialog, it)
                                }
                                if (progressDialog is ProgressDialog) {
                                    progressDialog.updateDialog(progress = 100f, max = 100f)
                                }
                                cleanResult
                            }
                        }
                    }

                    else -> {
                        // Any other id, null included, fails with a message but still goes through
                        // the remount and finishProcess below.
                        PickResult<Unit>(FileSystem.Status.FAILED, message = "no functionality")
                    }
                }

                // finishProcess runs once on this path and once in the catch, never both for the
                // same run. The drive is read again first, so the screen sees what the job wrote.
                USB.device?.let { USB.mount(it) }
                finishProcess(progressDialog, result)
                result
            } catch (e: Exception) {
                // An exception from any branch becomes a FAILED result that carries its message,
                // which may be null; finishProcess then falls back to the unknown-error text.
                val result = PickResult<Unit>(FileSystem.Status.FAILED, message = e.message)
                USB.device?.let { USB.mount(it) }
                finishProcess(progressDialog, result)
                result
            }
        }
    }

    /**
     * The three progress helpers have identical bodies: each converts the Int to Float and updates
     * whichever of the two dialog types is present, and does nothing for any other Fragment.
     */
    private fun updateInstallProgress(progressDialog: Fragment, i: Int) {
        if (progressDialog is ProgressDialog) progressDialog.updateDialog(progress = i.toFloat())
        else if (progressDialog is ProgressDialogFragmentInterface) progressDialog.updateDialog(progress = i.toFloat())
    }

    private fun updateUpdateProgress(progressDialog: Fragment, i: Int) {
        if (progressDialog is ProgressDialog) progressDialog.updateDialog(progress = i.toFloat())
        else if (progressDialog is ProgressDialogFragmentInterface) progressDialog.updateDialog(progress = i.toFloat())
    }

    private fun updateCleanProgress(progressDialog: Fragment, i: Int) {
        if (progressDialog is ProgressDialog) progressDialog.updateDialog(progress = i.toFloat())
        else if (progressDialog is ProgressDialogFragmentInterface) progressDialog.updateDialog(progress = i.toFloat())
    }

    /**
     * Launches on a new MainScope so the UI work runs on the main thread even though
     * startLongProcess calls it from IO, and returns without waiting for that work. Only a
     * ProgressDialog is dismissed. On failure, if USB.isConnected is not true (false or null), the
     * message is overwritten with the device-removed text, so an unplugged drive explains the
     * failure instead of the raw error text.
     */
    fun finishProcess(progressDialog: Fragment, result: PickResult<Unit>) {
        MainScope().launch {
            if (progressDialog is ProgressDialog) progressDialog.dismiss()
            if (result.status == FileSystem.Status.SUCCESS) {
                DialogUtils.onSuccess()
            } else {
                if (USB.isConnected.value != true) {
                    result.message = DialogUtils.getString(R.string.device_removed)
                }
                DialogUtils.showDialog(
                    title = DialogUtils.getString(R.string.error),
                    content = "${DialogUtils.getString(R.string.an_error_happened)}\n${
                        result.message ?: DialogUtils.getString(R.string.unknown_error)
                    }",
                    okText = DialogUtils.getString(R.string.ok)
                )
            }
        }
    }
}
