package device

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * Whether the phone is rooted: an su binary in one of its usual places, and whether su grants
 * root to this app.
 */
object RootChecker {
    enum class State { NOT_ROOTED, ROOTED_GRANTED, ROOTED_DENIED }

    private val suPaths = listOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/sbin/su", "/vendor/bin/su"
    )

    suspend fun checkRoot(): State = withContext(Dispatchers.IO) {
        val su = suPaths.firstOrNull { File(it).exists() } ?: return@withContext State.NOT_ROOTED
        try {
            val process = ProcessBuilder(su, "-c", "id").redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            if (process.waitFor() == 0 && output.contains("uid=0")) State.ROOTED_GRANTED else State.ROOTED_DENIED
        } catch (e: Exception) {
            State.ROOTED_DENIED
        }
    }
}
