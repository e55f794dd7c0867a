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
    val dispatcher = Dispatchers.IO;
    // The delete, the error dialog and the copy start all run on the IO dispatcher.
    withContext(dispatcher) { DeleteIsoFileStep(fileSystem, document, fragmentMultiOS); }
}
