package com.torbera.commons

import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object Toasts {
    /** Shows [text] in a toast, from any thread. */
    fun show(text: String) {
        CoroutineScope(Dispatchers.Main.immediate).launch {
            Toast.makeText(MyApplication.instance, text, Toast.LENGTH_LONG).show()
        }
    }
}
