package listeners

/**
 * Told how a copy goes: its total size first, then the bytes done so far, then its end.
 */
abstract class CopyProgressListener {
    abstract fun onStart(total: Long)
    abstract fun onProgress(currentBytes: Long)
    abstract fun onComplete()
}
