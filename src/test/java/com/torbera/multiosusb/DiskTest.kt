/*
 * Tests the partition code against disk image files. DiskInfo.read should find nothing on a blank
 * image, read back an MBR written by MbrTable.write, and follow a protective MBR to a hand-built
 * GPT. Install should lay out an EFI partition and a FAT32 ISO partition that fill the drive,
 * aligned to 4 KiB when asked. Clear should leave a single FAT32 partition labelled with the app
 * name. Partitions are opened through PartitionBlockDevice at byte offsets of sector times 512.
 */
package com.torbera.multiosusb

import app.usb.setup.UsbImageWriter
import com.torbera.commons.MyApplication
import de.waldheinz.fs.fat.FatFileSystem
import de.waldheinz.fs.fat.FatType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import r4.DiskInfo
import r4.GptTable
import r4.MbrTable
import storage.PartitionBlockDevice
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

class DiskTest : AppTest() {
    private val mib = 1024L * 1024

    @Test
    fun readsMbrAndGptTables() {
        val file = image("disk.img", 64)
        // A new image is all zeros, so there is no 0x55, 0xAA signature and read returns null.
        open(file).use { assertNull(DiskInfo.read(it)) }

        // Each open reads the image afresh, so the next read sees exactly what this write put on
        // disk.
        open(file).use { MbrTable.write(it, MbrTable.MbrEntry(0xEF, 2048, 4096), MbrTable.MbrEntry(0x0C, 6144, 8192)) }
        val mbr = open(file).use { DiskInfo.read(it) } as MbrTable
        assertEquals(listOf("EFI System", "W95 FAT32 (LBA)"), mbr.entries.map { it.name })
        assertEquals(listOf(2048L, 6144L), mbr.entries.map { it.firstLba })
        assertEquals(listOf(4096L, 8192L), mbr.entries.map { it.sectorCount })

        // A protective MBR, the GPT header at LBA 1 and two entries at LBA 2: EFI, then basic data.
        open(file).use { MbrTable.write(it, MbrTable.MbrEntry(0xEE, 1, 131071)) }
        // Writes the GPT through raw file access. The header goes at byte 512 (LBA 1) and points
        // at entries starting at LBA 2: four entries of 128 bytes, which fill one 512-byte sector.
        RandomAccessFile(file, "rw").use { disk ->
            val header = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
            // The signature is put at position 0. The absolute puts set the entry LBA to 2, the
            // count to 4 and the entry size to 128.
            header.put("EFI PART".toByteArray()).putLong(72, 2).putInt(80, 4).putInt(84, 128)
            disk.seek(512)
            disk.write(header.array())
            val entries = ByteBuffer.allocate(512).order(ByteOrder.LITTLE_ENDIAN)
            // The first entry's type GUID, in on-disk form: the first three fields little endian,
            // the last eight bytes as they stand, so it matches the GUID that GptTable compares
            // against. The entry covers LBAs 2048 to 4095 inclusive.
            entries.putInt(0, 0xC12A7328.toInt()).putShort(4, 0xF81F.toShort()).putShort(6, 0x11D2)
                .put(8, byteArrayOf(0xBA.toByte(), 0x4B, 0, 0xA0.toByte(), 0xC9.toByte(), 0x3E, 0xC9.toByte(), 0x3B), 0, 8)
                .putLong(32, 2048).putLong(40, 4095)
            // The second entry has another type and covers 4096 to 8191. The two remaining slots
            // stay zero, so they are dropped.
            entries.putInt(128, 0xEBD0A0A2.toInt()).putLong(160, 4096).putLong(168, 8191)
            disk.write(entries.array())
        }
        val gpt = open(file).use { DiskInfo.read(it) } as GptTable
        assertEquals(listOf(GptTable.GptEntry.Type.EFI_FAT, GptTable.GptEntry.Type.OTHER), gpt.entries.map { it.type })
        assertEquals(listOf(2048L, 4096L), gpt.entries.map { it.firstLba })
        // Inclusive ends: 4095 − 2048 + 1 = 2048 and 8191 − 4096 + 1 = 4096.
        assertEquals(listOf(2048L, 4096L), gpt.entries.map { it.sectorCount })
    }

    @Test
    fun installLaysOutTwoPartitionsAlignedWhenAsked() {
        for (align in listOf(true, false)) {
            val file = image("usb-$align.img", 256)
            open(file).use { runBlocking { UsbImageWriter.writeImage(MyApplication.instance, it, align = align) } }
            val table = open(file).use { DiskInfo.read(it) } as MbrTable
            assertEquals(listOf("EFI System", "W95 FAT32 (LBA)"), table.entries.map { it.name })
            val (efi, iso) = table.entries
            // The EFI partition takes at most 80 MiB.
            assertTrue(efi.sectorCount * 512 <= 80 * mib)
            // No gap between the two partitions, and the ISO partition ends at the drive's last
            // sector: 256 MiB / 512 = 524288.
            assertEquals(efi.firstLba + efi.sectorCount, iso.firstLba)
            assertEquals(256 * mib / 512, iso.firstLba + iso.sectorCount)
            // With align, both starts fall on 4 KiB boundaries; without it, at least one does not.
            // For example, a start at sector 63 is byte 32256, not a multiple of 4096.
            assertEquals(align, efi.firstLba * 512 % 4096 == 0L && iso.firstLba * 512 % 4096 == 0L)
            open(file).use { drive ->
                val isos = FatFileSystem.read(PartitionBlockDevice(drive, iso.firstLba * 512, iso.sectorCount * 512), true)
                assertEquals(FatType.FAT32, isos.fatType)
                assertTrue(isos.root.getEntry("ISOs").isDirectory)
                val boot = FatFileSystem.read(PartitionBlockDevice(drive, efi.firstLba * 512, efi.sectorCount * 512), true)
                assertTrue(boot.root.getEntry("EFI").isDirectory)
                assertEquals("1.0", runBlocking { UsbImageWriter.getDeviceVersion(drive) })
            }
        }
    }

    @Test
    fun clearZeroesAnEfiPartitionOfAtMost80MiBOnly() {
        // A 64 MiB EFI partition must be zeroed; a 96 MiB one must not.
        for ((efiMiB, zeroed) in listOf(64L to true, 96L to false)) {
            val file = image("usb-$efiMiB.img", 512)
            // The EFI partition starts at 256 MiB, so byte 300 MiB lies inside it for both sizes:
            // it ends at 320 MiB or at 352 MiB.
            open(file).use { MbrTable.write(it, MbrTable.MbrEntry(0xEF, 256 * mib / 512, efiMiB * mib / 512)) }
            // A 4 KiB mark of non-zero bytes inside the EFI partition shows whether clear zeroed
            // it.
            RandomAccessFile(file, "rw").use { it.seek(300 * mib); it.write(ByteArray(4096) { 0x5A }) }
            val result = open(file).use { runBlocking { UsbImageWriter.clean(MyApplication.instance, it) } }
            assertEquals(filesystem.FileSystem.Status.SUCCESS, result.status)
            val mark = ByteArray(4096).also { RandomAccessFile(file, "r").use { f -> f.seek(300 * mib); f.readFully(it) } }
            assertEquals(zeroed, mark.all { it == 0.toByte() })
            val table = open(file).use { DiskInfo.read(it) } as MbrTable
            // In both cases clear still succeeds and leaves one FAT32 (LBA) partition.
            assertEquals(listOf("W95 FAT32 (LBA)"), table.entries.map { it.name })
            open(file).use { drive ->
                val only = table.entries.single()
                val fs = FatFileSystem.read(PartitionBlockDevice(drive, only.firstLba * 512, only.sectorCount * 512), true)
                assertEquals(FatType.FAT32, fs.fatType)
                assertEquals(string(R.string.app_name), fs.volumeLabel)
            }
        }
    }
}
