package app.usb.setup

import a4.CopyTask
import a4.PickResult
import android.app.Application
import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import i3.MultiOSFragment
import java.io.File
import java.io.IOException
import kotlin.math.min
import kotlinx.coroutines.withContext
import r4.DiskInfo
import r4.GptTable
import r4.MbrTable
import rd.y0_2

object UsbImageWriter {

    suspend fun clean(
        application: Application,
        device: MultiOSFragment,
        onProgress: ((Int) -> Unit)? = null
    ): PickResult<Unit> =
        withContext(y0_2.c()) {
            onProgress?.invoke(0)
            val partitions = DiskInfo.read(device)
            // Look for an EFI partition of at most 80 MiB
            val efi = if (partitions is GptTable?) {
                // The 80 MiB limit is 83,886,080 bytes; with 512-byte blocks that is at most
                // 163,840 sectors.
                partitions?.entries?.find { it.type == GptTable.GptEntry.Type.EFI_FAT && (it.sectorCount * device.blockSize()) <= 80 * 1024 * 1024 }
            } else {
                (partitions as MbrTable).entries?.find { it.name == "EFI System" && (it.sectorCount * device.blockSize()) <= 80 * 1024 * 1024 }
            }
            var progressCount = 1
            // Zeroing goes in 1 MiB chunks, so an 80 MiB partition takes 80 writes.
            val logicalSectorSize = 1024L * 1024L
            if (efi != null) {
                // Overwrite the whole EFI partition with zeros
                val partitionSize = efi.sectorCount * device.blockSize()
                var currentIndex = 0
                while (currentIndex < partitionSize) {
                    // The last chunk shrinks to the bytes left, so nothing is written past the
                    // partition end; the size never exceeds 1 MiB, so toInt cannot overflow.
                    val byteArray = ByteArray(min(logicalSectorSize, partitionSize - currentIndex).toInt())
                    val written = device.write(
                        currentIndex + (efi.firstLba * device.blockSize()),
                        byteArray
                    )
                    // A negative count means the write failed and ends the loop with an
                    // IOException.
                    if (written >= 0) {
                        currentIndex += written
                        onProgress?.invoke(progressCount* 2 + 10)
                        progressCount++
                        continue
                    }
                    throw IOException("Can not write on device")
                }
            }
            // Zero the first and the last 64 KiB of the device
            val headSectors = ByteArray(64 * 1024)
            // Zeroing the head clears the MBR and the primary GPT header; zeroing the tail clears
            // the backup GPT header at the last LBA.
            if (device.write(0, headSectors) < 0)
                throw IOException("Can not write on device")
            if (device.write(device.size - headSectors.size, headSectors) < 0)
                throw IOException("Can not write on device")
            // The app label becomes the volume name; it is empty when the app has no label
            // resource.
            val kid = application.applicationInfo.let { info ->
                if (info.labelRes != 0)
                    application.getString(info.labelRes)
                else ""
            }
            CopyTask.copyFileCoroutine(
                application,
                device,
                CopyTask.FileSystemType.FAT32,
                0,
                kid,
                true,
                true
            ).also {
                onProgress?.invoke(100)
            }

        }

    private suspend fun Context.copyAssetsFileOrDir(pathFile: String) {
        withContext(y0_2.c()) {
            try {
                // A file has no children, so an empty list means pathFile is copied as a single
                // file. A null list throws here and is swallowed by the generic catch.
                val list = assets.list(pathFile)!!
                if (list.isEmpty()) {
                    fetchString(pathFile)
                } else {
                    // This adds exactly one separator before MultiOS-USB/.
                    val sharedCache = cacheDir.absolutePath.let {
                        if (it.endsWith(File.separator)) {
                            "${it}MultiOS-USB/"
                        } else {
                            "$it/MultiOS-USB/"
                        }
                    }
                    val sharedDir = File(sharedCache + pathFile)
                    if (!sharedDir.exists()) {
                        sharedDir.mkdirs()
                    }
                    for (element in list) {
                        copyAssetsFileOrDir("$pathFile/$element")
                    }
                }
            } catch (e: IOException) {
                // Only I/O failures are reported and logged; other exceptions are dropped
                // silently.
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e("tag", "I/O Exception", e)
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    private suspend fun Context.fetchString(file: String): String? {
        return withContext(y0_2.c()) {
            copyFileCoroutine(file)
        }
    }

    suspend fun getDeviceName(device: MultiOSFragment): String? {
        return withContext(y0_2.c()) {
            inDeviceVersionCoroutine(device)
        }
    }

    suspend fun getAppName(application: Application): String? {
        return withContext(y0_2.c()) {
            packageVersionCoroutine(application)
        }
    }

    suspend fun writeImage(
        application: Application,
        device: MultiOSFragment,
        start: Long = 0,
        write: Boolean = true,
        onProgress: ((Int) -> Unit)? = null
    ): PickResult<Unit> {
        return withContext(y0_2.c()) {
            writeImageCoroutine(application, onProgress, device, start, write)
        }
    }

    suspend fun format(
        application: Application,
        device: MultiOSFragment,
        onProgress: ((Int) -> Unit)? = null
    ): PickResult<Unit> {
        return withContext(y0_2.c()) {
            formatCoroutine(device, onProgress, application)
        }
    }
}
