package device

import supportedos.SupportedDrive
import java.io.Closeable
import java.io.RandomAccessFile

/**
 * The drive as a block device: its block-device file, read and written at byte offsets. A drive
 * that can't be written is opened for reading, so its versions still show.
 */
class Drive(val device: Detector.Device) : SupportedDrive, Closeable {
    private var file: RandomAccessFile? = null

    var size = 0L
        private set

    fun initialize() {
        file = RandomAccessFile(device.file, if (device.file.canWrite()) "rw" else "r")
        size = file!!.length()
    }

    fun blockSize() = 512

    /** Reads data.size bytes at offset: the count read, or -1 when it fails. */
    @Synchronized
    fun read(offset: Long, data: ByteArray): Int = try {
        file!!.seek(offset)
        file!!.readFully(data)
        data.size
    } catch (e: Exception) {
        -1
    }

    /** Writes data at offset: the count written, or -1 when it fails. */
    @Synchronized
    fun write(offset: Long, data: ByteArray): Int = try {
        file!!.seek(offset)
        file!!.write(data)
        data.size
    } catch (e: Exception) {
        -1
    }

    @Synchronized
    override fun close() {
        file?.close()
        file = null
    }
}
