package app.copy.progress

import androidx.fragment.app.Fragment
import filesystem.FileSystem
import filesystem.PickResult
import model.CopyItem
import java.net.HttpURLConnection
import java.net.URL
import kotlin.jvm.internal.Ref

/**
 * The download job: an HTTP GET of ProcessManager.downloadTask's address, written to its path on
 * the drive with progress, then reported like the copy job.
 */
object MultiOsRunner {
    suspend fun runDownload(): PickResult<Unit> {
        val args = ProcessManager.downloadTask
        val task = args?.operation
        val url = args?.url
        val path = args?.path
        if (task == null || url == null || path == null)
            return PickResult(FileSystem.Status.FAILED, message = "null download args")
        val fragment = args.listener as Fragment
        val item = CopyItem(url, path, task)
        val result = try {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                if (connection.responseCode !in 200..299) {
                    PickResult(FileSystem.Status.FAILED, message = "HTTP ${connection.responseCode} ${connection.responseMessage}")
                } else connection.inputStream.use {
                    // The server's length when it gives one, else the size the browser saw.
                    val size = connection.contentLengthLong.takeIf { it >= 0 } ?: args.size ?: 0L
                    task.write(path, it, size, CopyProgressTracker(fragment, path.substringAfterLast('/'), item, Ref.BooleanRef()))
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: Exception) {
            PickResult(FileSystem.Status.FAILED, message = e.message)
        }
        SpeedTracker.LongProcessJob.finish(item, fragment, false, "download", result)
        return result
    }
}
