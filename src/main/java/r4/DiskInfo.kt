package r4

import device.Drive

/**
 * A drive's partition table, read from its first sectors.
 */
sealed class DiskInfo {
    abstract val entries: List<Entry>?

    /** A partition: its first sector and its length in sectors. */
    interface Entry {
        val firstLba: Long
        val sectorCount: Long
    }

    companion object {
        /** The MBR, or the GPT that a protective MBR points to; null when the drive has neither. */
        fun read(device: Drive): DiskInfo? {
            val sector = ByteArray(device.blockSize())
            if (device.read(0, sector) < 0 || sector[510] != 0x55.toByte() || sector[511] != 0xAA.toByte()) return null
            val mbr = MbrTable.parse(sector)
            return if (mbr.entries.any { it.type == MbrTable.GPT_PROTECTIVE }) GptTable.read(device) else mbr
        }
    }
}
