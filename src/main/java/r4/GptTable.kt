/*
 * Reads a GUID partition table, which DiskInfo.read reaches once it finds a protective MBR. The
 * header at LBA 1 gives where the entry array starts, how many entries it holds and how big each
 * one is. Each entry with a non-zero type GUID becomes a GptEntry, typed EFI_FAT or OTHER by that
 * GUID. Positions and lengths stay in sectors; only the reads multiply by the block size.
 */
package r4

import device.Drive
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID

/**
 * The partitions of a GUID partition table.
 */
class GptTable(override val entries: List<GptEntry>) : DiskInfo() {
    class GptEntry(val type: Type, override val firstLba: Long, override val sectorCount: Long) : Entry {
        enum class Type { EFI_FAT, OTHER }
    }

    companion object {
        private val efiSystem = UUID.fromString("C12A7328-F81F-11D2-BA4B-00A0C93EC93B")

        /** The table that the header at LBA 1 describes; null without a valid header. */
        internal fun read(device: Drive): GptTable? {
            val blockSize = device.blockSize()
            val header = ByteArray(blockSize)
            // The header sits one block in, so its byte offset is blockSize. A drive whose LBA 1
            // lacks the 8-byte signature yields null.
            if (device.read(blockSize.toLong(), header) < 0 || String(header, 0, 8) != "EFI PART") return null
            val head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            val count = head.getInt(80)
            val size = head.getInt(84)
            val table = ByteArray(count * size)
            // Offset 72 holds the entry array's first LBA, 80 the entry count and 84 the entry
            // size. With the test's values 2, 4 and 128, this reads 512 bytes starting at byte
            // 1024.
            if (device.read(head.getLong(72) * blockSize, table) < 0) return null
            val buffer = ByteBuffer.wrap(table).order(ByteOrder.LITTLE_ENDIAN)
            // The end LBA at offset 40 is inclusive, hence the +1: an entry from 2048 to 4095
            // gives 2048 sectors.
            return GptTable((0 until count).map { it * size }.mapNotNull { at ->
                // The type GUID's first three fields are little endian, the last two big endian.
                val high = (buffer.getInt(at).toLong() shl 32) or
                    ((buffer.getShort(at + 4).toLong() and 0xFFFF) shl 16) or (buffer.getShort(at + 6).toLong() and 0xFFFF)
                // The last eight GUID bytes are read through a fresh big-endian wrap, since the
                // shared buffer is little endian.
                val low = ByteBuffer.wrap(table, at + 8, 8).long
                // An all-zero type GUID marks an unused slot, which mapNotNull drops.
                if (high == 0L && low == 0L) null
                else GptEntry(
                    if (UUID(high, low) == efiSystem) GptEntry.Type.EFI_FAT else GptEntry.Type.OTHER,
                    buffer.getLong(at + 32),
                    buffer.getLong(at + 40) - buffer.getLong(at + 32) + 1
                )
            })
        }
    }
}
