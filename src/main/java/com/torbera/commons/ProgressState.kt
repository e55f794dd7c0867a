/*
 * Holds the title, message, bar value and end, speed and cancel action of a progress view. A
 * fragment can rebuild its view and show the last values again. Every change, including attaching
 * or detaching a view, calls render. render posts to the main thread and writes all the values
 * into the view. With no view attached, it draws nothing but keeps the values.
 */
package com.torbera.commons

import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * What a progress view shows, kept while its view comes and goes, and drawn on the main thread.
 */
class ProgressState : ProgressDialogFragmentInterface {
    private var title: String? = null
    private var message: String? = null
    private var progress = 0f
    /**
     * With an end of 100, a value alone reads as a percentage until an end is given.
     */
    private var max = 100f
    /**
     * Null leaves the speed text empty; updateProgress always sets a number, so 0 is shown.
     */
    private var speed: Long? = null
    private var onCancel: (() -> Unit)? = null

    var view: View? = null
        set(value) {
            field = value
            render()
        }

    override fun updateDialog(title: String?, message: String?, progress: Float?, max: Float?) {
        title?.let { this.title = it }
        message?.let { this.message = it }
        progress?.let { this.progress = it }
        max?.let { this.max = it }
        render()
    }

    override fun updateProgress(fileName: String?, path: String?, value: Float, max: Float, speed: Long, onCancel: (() -> Unit)?) {
        // Unlike updateDialog, every value is replaced here, so a null name or path clears its
        // line and a null onCancel hides the button.
        title = fileName
        message = path
        progress = value
        this.max = max
        this.speed = speed
        this.onCancel = onCancel
        render()
    }

    override fun reset() {
        title = null
        message = null
        progress = 0f
        max = 100f
        speed = null
        onCancel = null
        render()
    }

    private fun render() {
        CoroutineScope(Dispatchers.Main.immediate).launch {
            // The view is read when the block runs on the main thread, so one detached in between
            // is skipped.
            val view = view ?: return@launch
            view.findViewById<TextView>(R.id.progress_title).text = title
            view.findViewById<TextView>(R.id.progress_message).text = message
            view.findViewById<ProgressBar>(R.id.progress_bar).apply {
                // The bar always has 1000 steps; for example, 3 of 8 gives 375. maxOf(1f, max)
                // keeps an end of 0 from dividing by zero.
                this.max = 1000
                this.progress = (1000 * this@ProgressState.progress / maxOf(1f, this@ProgressState.max)).toInt()
            }
            view.findViewById<TextView>(R.id.progress_speed).text =
                speed?.let { view.context.getString(R.string.speed_kb_s, it) } ?: ""
            view.findViewById<Button>(R.id.progress_cancel).apply {
                // The cancel button shows only while a cancel action is set.
                visibility = if (onCancel == null) View.GONE else View.VISIBLE
                setOnClickListener { onCancel?.invoke() }
            }
        }
    }
}
