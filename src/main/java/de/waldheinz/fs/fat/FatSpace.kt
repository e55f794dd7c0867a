package de.waldheinz.fs.fat

/**
 * The free bytes of [fs]. The FAT library counts its free clusters but answers -1 to
 * getFreeSpace(), and keeps the count to its own package: this reads it there.
 */
fun freeSpace(fs: FatFileSystem): Long = fs.fat.freeClusterCount.toLong() * fs.bootSector.bytesPerCluster
