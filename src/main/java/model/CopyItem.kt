package model

import filesystem.FileSystem

/**
 * One file being copied onto the drive: where it comes from, where it goes, and the task that
 * writes it (cancel() stops it).
 */
class CopyItem(val srcPath: String?, val dstPath: String?, val task: FileSystem?) {
    val path: String? get() = dstPath
    val currentPath: String? get() = dstPath
}
