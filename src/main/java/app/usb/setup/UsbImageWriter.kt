/*
 * Prepares a USB drive for booting and reports progress from 0 to 100 through an optional
 * callback. clean wipes a small EFI partition if one exists, zeroes the drive's head and tail, and
 * formats the whole drive as FAT32. writeImage writes an MBR with a 32 MiB EFI partition and a
 * FAT32 ISO partition, while format refills only the first partition. Both fill partition 1 with
 * the boot set: it is copied from assets into a cache folder and then written into the freshly
 * formatted partition. The version helpers read the version file from the assets and from
 * partition 1, and every public call moves its work to Dispatchers.IO.
 */
package app.usb.setup

import filesystem.FileSystem
import filesystem.PickResult
import android.app.Application
import android.content.Context
import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics
import de.waldheinz.fs.fat.FatFileSystem
import de.waldheinz.fs.fat.FatType
import de.waldheinz.fs.fat.SuperFloppyFormatter
import device.Drive
import java.io.File
import java.io.IOException
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import r4.DiskInfo
import r4.GptTable
import r4.MbrTable
import storage.PartitionBlockDevice
import java.nio.ByteBuffer

object UsbImageWriter {
    /** The boot set in assets/: what goes on partition 1, with its version file. */
    private const val BOOT_SET = "boot"
    private const val VERSION_FILE = "version"

    /** Partition 1, "EFI System": at most 80 MiB, as clean() expects. */
    private const val EFI_SIZE = 32L * 1024 * 1024
    private const val ISO_LABEL = "MULTIOS-USB"

    suspend fun clean(
        application: Application,
        device: Drive,
        onProgress: ((Int) -> Unit)? = null
    ): PickResult<Unit> =
        withContext(Dispatchers.IO) {
            onProgress?.invoke(0)
            val partitions = DiskInfo.read(device)
            // Look for an EFI partition of at most 80 MiB
            val efi = if (partitions is GptTable?) {
                // Only the first entry whose size is at most 83,886,080 bytes is taken.
                partitions?.entries?.find { it.type == GptTable.GptEntry.Type.EFI_FAT && (it.sectorCount * device.blockSize()) <= 80 * 1024 * 1024 }
            } else {
                (partitions as MbrTable).entries?.find { it.name == "EFI System" && (it.sectorCount * device.blockSize()) <= 80 * 1024 * 1024 }
            }
            val chunkSize = 1024L * 1024L
            if (efi != null) {
                // Overwrite the whole EFI partition with zeros
                val partitionSize = efi.sectorCount * device.blockSize()
                // Progress runs from 10 to 90. For example, after 1 MiB of a 32 MiB partition it
                // is 10 + 80*1/32 = 12.
                var currentIndex = 0
                while (currentIndex < partitionSize) {
                    // The last chunk shrinks to whatever is left, so no write goes past the
                    // partition end.
                    val byteArray = ByteArray(min(chunkSize, partitionSize - currentIndex).toInt())
                    val written = device.write(
                        currentIndex + (efi.firstLba * device.blockSize()),
                        byteArray
                    )
                    // A negative count means failure. Otherwise the offset moves by the bytes
                    // actually written, so a short write carries its remainder into the next pass.
                    if (written >= 0) {
                        currentIndex += written
                        onProgress?.invoke((10 + 80L * currentIndex / partitionSize).toInt())
                        continue
                    }
                    throw IOException("Can not write on device")
                }
            }
            // Zero the first and the last 64 KiB of the device
            val headSectors = ByteArray(64 * 1024)
            if (device.write(0, headSectors) < 0)
                throw IOException("Can not write on device")
            // The last 64 KiB is where a backup GPT header lives, so zeroing it keeps the old
            // table from being found again.
            if (device.write(device.size - headSectors.size, headSectors) < 0)
                throw IOException("Can not write on device")
            // The volume label is the app's label string, or empty when the app has no label
            // resource.
            val label = application.applicationInfo.let { info ->
                if (info.labelRes != 0)
                    application.getString(info.labelRes)
                else ""
            }
            // The status that FileSystem.format returns becomes the result of clean. Progress 100
            // is reported whatever that status is.
            FileSystem.format(
                application,
                device,
                FileSystem.FileSystemType.FAT32,
                0,
                label,
                true,
                true
            ).also {
                onProgress?.invoke(100)
            }

        }

    private suspend fun Context.copyAssetsFileOrDir(pathFile: String) {
        withContext(Dispatchers.IO) {
            try {
                // assets.list returns an empty array for a plain file, which is the leaf case
                // here. A non-empty array is treated as a folder.
                val list = assets.list(pathFile)!!
                if (list.isEmpty()) {
                    copyAssetFile(pathFile)
                } else {
                    // This adds exactly one separator before MultiOS-USB/, which gives the same
                    // folder that copyAssetToCache builds with File(cacheDir, ...).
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
                // IOExceptions are logged and recorded, and other exceptions are dropped. Either
                // way the copy can stop part-way, and writeBootSet then writes only the files that
                // arrived.
                FirebaseCrashlytics.getInstance().recordException(e)
                Log.e("tag", "I/O Exception", e)
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    private suspend fun Context.copyAssetFile(file: String): String? {
        return withContext(Dispatchers.IO) {
            copyAssetToCache(file)
        }
    }

    suspend fun getDeviceVersion(device: Drive): String? {
        return withContext(Dispatchers.IO) {
            readDeviceVersion(device)
        }
    }

    suspend fun getPackageVersion(application: Application): String? {
        return withContext(Dispatchers.IO) {
            readPackageVersion(application)
        }
    }

    suspend fun writeImage(
        application: Application,
        device: Drive,
        start: Long = 0,
        align: Boolean = true,
        onProgress: ((Int) -> Unit)? = null
    ): PickResult<Unit> {
        return withContext(Dispatchers.IO) {
            writeImageCoroutine(application, onProgress, device, start, align)
        }
    }

    suspend fun format(
        application: Application,
        device: Drive,
        onProgress: ((Int) -> Unit)? = null
    ): PickResult<Unit> {
        return withContext(Dispatchers.IO) {
            formatCoroutine(device, onProgress, application)
        }
    }

    /**
     * Install: a partition table with partition 1 "EFI System" holding the boot set and partition
     * 2, FAT32 with /ISOs/, for the rest of the drive. Partition 1 starts at [start] (0: the
     * default sector); [align] aligns both partitions to 4 KiB.
     */
    private suspend fun writeImageCoroutine(
        application: Application,
        onProgress: ((Int) -> Unit)?,
        device: Drive,
        start: Long,
        align: Boolean
    ): PickResult<Unit> {
        onProgress?.invoke(0)
        // The start and align values from writeImage decide partition 1's first sector.
        val efiFirst = MbrTable.firstSector(start, align)
        val efiCount = EFI_SIZE / device.blockSize()
        // Rounds up to a multiple of 8 sectors. For example, efiFirst 63 plus 65,536 sectors gives
        // 65,599, which rounds to 65,600.
        val isoFirst = if (align) (efiFirst + efiCount + 7) / 8 * 8 else efiFirst + efiCount
        // Partition 2 takes every sector after partition 1, up to the end of the drive.
        val isoCount = device.size / device.blockSize() - isoFirst
        // A table left from an earlier layout, such as a GPT header, is cleared first.
        if (device.write(0, ByteArray(64 * 1024)) < 0)
            throw IOException("Can not write on device")
        // The table is written before either partition is formatted, and both partitions are
        // placed from the same numbers computed above.
        MbrTable.write(
            device,
            MbrTable.MbrEntry(MbrTable.EFI_SYSTEM, efiFirst, efiCount),
            MbrTable.MbrEntry(MbrTable.FAT32_LBA, isoFirst, isoCount)
        )
        // writeBootSet moves progress from 10 to 90.
        onProgress?.invoke(10)
        writeBootSet(application, device, efiFirst, efiCount, onProgress)
        // PartitionBlockDevice takes a byte offset and a byte length, so sector values are
        // multiplied by the block size.
        SuperFloppyFormatter.get(PartitionBlockDevice(device, isoFirst * device.blockSize(), isoCount * device.blockSize()))
            .setFatType(FatType.FAT32)
            .setVolumeLabel(ISO_LABEL)
            .format()
            .apply {
                root.addDirectory("ISOs")
                // The ISOs folder is created before close, so it is on the volume when the format
                // ends.
                close()
            }
        onProgress?.invoke(100)
        return PickResult(FileSystem.Status.SUCCESS)
    }

    /**
     * Update: partition 1 is formatted and gets the boot set again; the ISO partition is left as
     * it is.
     */
    private suspend fun formatCoroutine(
        device: Drive,
        onProgress: ((Int) -> Unit)?,
        application: Application
    ): PickResult<Unit> {
        onProgress?.invoke(0)
        // The first entry of whichever table is found counts as the EFI partition, with no check
        // of its type or size.
        val efi = DiskInfo.read(device)?.entries?.firstOrNull()
            ?: return PickResult(FileSystem.Status.FAILED, message = "No partition to update")
        writeBootSet(application, device, efi.firstLba, efi.sectorCount, onProgress)
        onProgress?.invoke(100)
        return PickResult(FileSystem.Status.SUCCESS)
    }

    /** Formats the partition at [first] as FAT and copies the boot set from assets/ into it. */
    private suspend fun writeBootSet(
        application: Application,
        device: Drive,
        first: Long,
        count: Long,
        onProgress: ((Int) -> Unit)?
    ) {
        val partition = PartitionBlockDevice(device, first * device.blockSize(), count * device.blockSize())
        // Formatting first empties the partition, so no files from an earlier boot set remain.
        SuperFloppyFormatter.get(partition).setVolumeLabel("EFI").format().close()
        val bootSet = File(application.cacheDir, "MultiOS-USB/$BOOT_SET")
        // Clearing the cache copy means only files from the current assets are walked below.
        bootSet.deleteRecursively()
        application.copyAssetsFileOrDir(BOOT_SET)
        // The list is built before any write, so its size can serve as the progress divisor. An
        // empty list writes nothing.
        val files = bootSet.walkTopDown().filter { it.isFile }.toList()
        val task = FileSystem.Factory.mount(partition) ?: throw IOException("Can not mount the EFI partition")
        files.forEachIndexed { i, file ->
            val result = file.inputStream().use {
                // Paths are made relative to the boot folder with forward slashes. For example,
                // cache/MultiOS-USB/boot/dir/f becomes /dir/f.
                task.write("/" + file.relativeTo(bootSet).invariantSeparatorsPath, it, file.length(), null)
            }
            if (result.status != FileSystem.Status.SUCCESS) throw IOException(result.message ?: "Can not write " + file.name)
            // With 4 files, progress after the second file is 10 + 80*2/4 = 50.
            onProgress?.invoke(10 + 80 * (i + 1) / files.size)
        }
    }

    /** Copies the asset [file] into the cache, beside the folders copyAssetsFileOrDir makes. */
    private fun Context.copyAssetToCache(file: String): String {
        val target = File(cacheDir, "MultiOS-USB/$file")
        // Parent folders are created here because a single file can be copied without
        // copyAssetsFileOrDir having made its folder.
        target.parentFile?.mkdirs()
        assets.open(file).use { input -> target.outputStream().use { input.copyTo(it) } }
        return target.absolutePath
    }

    /**
     * There is no catch here, so a missing version asset throws to the caller of
     * getPackageVersion.
     */
    private fun readPackageVersion(application: Application): String =
        application.assets.open("$BOOT_SET/$VERSION_FILE").bufferedReader().use { it.readText().trim() }

    /** The version file on partition 1 of the drive; empty when the drive has none. */
    private fun readDeviceVersion(device: Drive): String = try {
        val first = DiskInfo.read(device)?.entries?.firstOrNull()
        val file = first?.let {
            // The first partition is opened read-only, and only the version file at its root is
            // looked up.
            FatFileSystem.read(PartitionBlockDevice(device, it.firstLba * device.blockSize(), it.sectorCount * device.blockSize()), true)
                .root.getEntry(VERSION_FILE)?.file
        }
        // The buffer is sized to the file's length, so the whole file is read in one call and then
        // trimmed.
        if (file == null) "" else ByteBuffer.allocate(file.length.toInt()).also { file.read(0, it) }.array().decodeToString().trim()
    } catch (e: IOException) {
        ""
    }
}
