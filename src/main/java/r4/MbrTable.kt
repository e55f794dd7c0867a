/*
 * Parses and writes the four 16-byte partition slots of a master boot record, which start at byte
 * 446, with the 0x55, 0xAA signature at bytes 510 and 511. DiskInfo.read checks the signature
 * before calling parse. write builds a whole new first sector, so every byte it does not set,
 * including slots not passed, is written as zero.
 */
package r4

import device.Drive
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The four primary partitions of a master boot record.
 */
class MbrTable(override val entries: List<MbrEntry>) : DiskInfo() {
    /**
     * type is the one-byte partition type; name gives "Unknown" for any type missing from names.
     */
    class MbrEntry(val type: Int, override val firstLba: Long, override val sectorCount: Long) : Entry {
        val name: String
            get() = names[type] ?: "Unknown"
    }

    companion object {
        const val GPT_PROTECTIVE = 0xEE
        const val EFI_SYSTEM = 0xEF
        const val FAT32_LBA = 0x0C

        private val names = mapOf(
            0x0B to "W95 FAT32", FAT32_LBA to "W95 FAT32 (LBA)", GPT_PROTECTIVE to "GPT", EFI_SYSTEM to "EFI System"
        )

        /** The first partition's sector: the one asked for, else 1 MiB in (4 KiB aligned) or the classic 63. */
        fun firstSector(start: Long, align: Boolean) = if (start > 0) start else if (align) 2048L else 63L

        internal fun parse(sector: ByteArray): MbrTable {
            val buffer = ByteBuffer.wrap(sector).order(ByteOrder.LITTLE_ENDIAN)
            // A slot whose type byte is zero is empty and skipped, so entries may hold fewer than
            // four. Start and length are unsigned 32-bit fields, so the mask keeps values of 2^31
            // and above positive.
            return MbrTable((0 until 4).map { 446 + it * 16 }.filter { sector[it + 4] != 0.toByte() }.map {
                MbrEntry(sector[it + 4].toInt() and 0xFF, buffer.getInt(it + 8).toLong() and 0xFFFFFFFFL, buffer.getInt(it + 12).toLong() and 0xFFFFFFFFL)
            })
        }

        /** Writes a boot record holding [entries] to the drive's first sector. */
        fun write(device: Drive, vararg entries: MbrEntry) {
            val buffer = ByteBuffer.allocate(device.blockSize()).order(ByteOrder.LITTLE_ENDIAN)
            // Slots follow the vararg order: the first entry passed fills the slot at byte 446.
            entries.forEachIndexed { i, entry ->
                buffer.put(446 + i * 16 + 4, entry.type.toByte())
                buffer.putInt(446 + i * 16 + 8, entry.firstLba.toInt())
                buffer.putInt(446 + i * 16 + 12, entry.sectorCount.toInt())
            }
            buffer.put(510, 0x55.toByte()).put(511, 0xAA.toByte())
            // A negative return from the drive means the write failed.
            if (device.write(0, buffer.array()) < 0) throw IOException("Can not write on device")
        }
    }
}
