package filesystem

import android.content.Context
import de.waldheinz.fs.fat.FatFileSystem
import de.waldheinz.fs.fat.FatLfnDirectory
import de.waldheinz.fs.fat.FatType
import de.waldheinz.fs.fat.SuperFloppyFormatter
import de.waldheinz.fs.fat.freeSpace
import device.Drive
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import listeners.CopyProgressListener
import r4.MbrTable
import storage.PartitionBlockDevice
import java.io.FileNotFoundException
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap

/**
 * The FAT file system on a partition of the drive: its folders and files, its free space, and the
 * files copied into it. cancel() stops the copy that runs.
 */
class FileSystem private constructor(private val blockDevice: PartitionBlockDevice, private val fs: FatFileSystem) {
    enum class Status { SUCCESS, FAILED, CANCELED, ERROR_EXIST }

    enum class FileSystemType { FAT32 }

    @Volatile
    private var canceled = false

    /** The drive this file system lies on. */
    fun getDrive(): Drive = blockDevice.device

    fun getFreeSpace(): Long = freeSpace(fs)

    fun cancel() {
        canceled = true
    }

    @Synchronized
    fun delete(path: String): PickResult<Unit> = try {
        directory(path.substringBeforeLast('/'), false).remove(path.substringAfterLast('/'))
        fs.flush()
        PickResult(Status.SUCCESS)
    } catch (e: Exception) {
        PickResult(Status.FAILED, e.message)
    }

    /**
     * Writes [input] to [path], making its folders: ERROR_EXIST when the file is there already,
     * CANCELED when cancel() comes before the end, the part written staying until deleted.
     */
    @Synchronized
    fun write(path: String, input: InputStream, size: Long, listener: CopyProgressListener?): PickResult<Unit> = try {
        canceled = false
        val folder = directory(path.substringBeforeLast('/'), true)
        if (folder.getEntry(path.substringAfterLast('/')) != null) {
            PickResult(Status.ERROR_EXIST)
        } else {
            val file = folder.addFile(path.substringAfterLast('/')).file
            listener?.onStart(size)
            val buffer = ByteArray(1024 * 1024)
            var done = 0L
            var read = input.read(buffer)
            while (read >= 0 && !canceled) {
                file.write(done, ByteBuffer.wrap(buffer, 0, read))
                done += read
                listener?.onProgress(done)
                read = input.read(buffer)
            }
            file.flush()
            fs.flush()
            if (canceled) PickResult(Status.CANCELED) else PickResult<Unit>(Status.SUCCESS).also { listener?.onComplete() }
        }
    } catch (e: Exception) {
        PickResult(Status.FAILED, e.message)
    }

    private fun directory(path: String, create: Boolean): FatLfnDirectory =
        path.split('/').filter { it.isNotEmpty() }.fold(fs.root) { folder, name ->
            (folder.getEntry(name) ?: if (create) folder.addDirectory(name) else throw FileNotFoundException(path)).directory
        }

    object Factory {
        /** The file system on [device], or null when it holds none that can be read. */
        fun mount(device: PartitionBlockDevice): FileSystem? = try {
            FileSystem(device, FatFileSystem.read(device, false)).also { synchronized(mounted) { mounted.add(it) } }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private val mounted = Collections.newSetFromMap(WeakHashMap<FileSystem, Boolean>())

        fun cancelAll() = synchronized(mounted) { mounted.forEach { it.cancel() } }

        /**
         * Formats the drive as one partition of [type] named [label]: behind a partition table that
         * starts it at [start] (0: the default sector, 4 KiB aligned when [align]), or, without
         * [partitionTable], over the whole drive.
         */
        suspend fun format(
            context: Context,
            device: Drive,
            type: FileSystemType,
            start: Long,
            label: String,
            partitionTable: Boolean,
            align: Boolean
        ): PickResult<Unit> = withContext(Dispatchers.IO) {
            try {
                val first = if (partitionTable) MbrTable.firstSector(start, align) else 0L
                val count = device.size / device.blockSize() - first
                if (partitionTable) MbrTable.write(device, MbrTable.MbrEntry(MbrTable.FAT32_LBA, first, count))
                SuperFloppyFormatter.get(PartitionBlockDevice(device, first * device.blockSize(), count * device.blockSize()))
                    .setFatType(when (type) { FileSystemType.FAT32 -> FatType.FAT32 })
                    .setVolumeLabel(label)
                    .format()
                    .close()
                PickResult(Status.SUCCESS)
            } catch (e: Exception) {
                PickResult(Status.FAILED, e.message)
            }
        }
    }
}
