package storage

import de.waldheinz.fs.BlockDevice
import device.Drive
import java.io.IOException
import java.nio.ByteBuffer

/**
 * A range of the drive, [start] bytes in and [length] bytes long, as the block device that the
 * FAT library formats, reads and writes.
 */
class PartitionBlockDevice(val device: Drive, private val start: Long, private val length: Long) : BlockDevice {
    private var closed = false

    override fun getSize() = length

    override fun read(devOffset: Long, dest: ByteBuffer) {
        val bytes = ByteArray(dest.remaining())
        if (device.read(start + devOffset, bytes) < 0) throw IOException("Can not read from device")
        dest.put(bytes)
    }

    override fun write(devOffset: Long, src: ByteBuffer) {
        val bytes = ByteArray(src.remaining())
        src.get(bytes)
        if (device.write(start + devOffset, bytes) < 0) throw IOException("Can not write on device")
    }

    override fun flush() {}

    override fun getSectorSize() = device.blockSize()

    override fun close() {
        closed = true
    }

    override fun isClosed() = closed

    override fun isReadOnly() = false
}
