package fileaccess

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import java.io.Closeable

/**
 * A picked document, opened in [mode] ("r", "rw"...): its name and length, and whether it can be
 * read and written. close() gives the document back.
 */
class UriFileAccess(context: Context, val uri: Uri, private val mode: String) : Closeable {
    private val descriptor = context.contentResolver.openFileDescriptor(uri, mode)

    val name: String = DocumentFile.fromSingleUri(context, uri)?.name ?: uri.lastPathSegment ?: uri.toString()

    fun canRead() = descriptor != null && mode.contains('r')

    fun canWrite() = descriptor != null && mode.contains('w')

    fun length() = descriptor?.statSize ?: 0L

    override fun close() {
        descriptor?.close()
    }
}
