package com.torbera.commons

/**
 * A view of a job's progress. Its updates may come from any thread.
 */
interface ProgressDialogFragmentInterface {
    /** Sets the title, the message, the bar's value and its end; null leaves that part as it is. */
    fun updateDialog(title: String? = null, message: String? = null, progress: Float? = null, max: Float? = null)

    /**
     * Shows a file's copy: the file on the first line, its path on the second, the bar, the speed
     * (bytes per millisecond, about KB/s) and, with [onCancel], a cancel button.
     */
    fun updateProgress(fileName: String?, path: String?, value: Float, max: Float, speed: Long = 0L, onCancel: (() -> Unit)? = null)

    /** Clears the view for the next job. */
    fun reset()
}
