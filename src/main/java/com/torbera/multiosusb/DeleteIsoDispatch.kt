/*
 * Runs DeleteIsoFileStep on Dispatchers.IO, suspending the caller until the deletion and any copy
 * start finish.
 */
package com.torbera.multiosusb

import fileaccess.UriFileAccess
import filesystem.FileSystem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

public suspend fun DeleteIsoDispatch(
    fileSystem: FileSystem,
    document: UriFileAccess,
    fragmentMultiOS: MultiOSFragment
) {
    withContext(Dispatchers.IO) { DeleteIsoFileStep(fileSystem, document, fragmentMultiOS); }
}
