package device

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.torbera.commons.DialogUtils
import com.torbera.commons.R
import java.io.File
import java.io.IOException

/**
 * Finds the drives: the block-device files in the folder that the drives setting names (by
 * default the phone's block-device folder).
 */
class Detector {
    /** A drive, by its block-device file. */
    class Device(val file: File)

    sealed class Result {
        class Found(val devices: List<Device>) : Result()

        class Failed(private val error: Exception) : Result() {
            fun errorMessage(): String? = error.message

            fun report() {
                FirebaseCrashlytics.getInstance().recordException(error)
            }
        }
    }

    fun scan(): Result {
        val folder = File(DialogUtils.preferences.getString(DRIVES_KEY, null) ?: DialogUtils.getString(R.string.drives_folder))
        val files = folder.listFiles() ?: return Result.Failed(IOException("Can not read $folder"))
        return Result.Found(files.filter { !it.isDirectory }.sortedBy { it.name }.map { Device(it) })
    }

    companion object {
        /** The preference naming the drives folder. */
        const val DRIVES_KEY = "drives_folder"
    }
}
