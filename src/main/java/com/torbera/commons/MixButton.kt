/*
 * Throttles a button to one accepted click per second and refuses clicks while the main activity
 * shows no fragment or has a ProgressDialog as its topmost fragment. The time of the last accepted
 * click is the shared state that isClickable and performClick both compare against the clock.
 */
package com.torbera.commons

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment

class MixButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {

    @Volatile
    private var lastClickTime = 0L

    /**
     * Example: an accepted click at 5000 ms refuses one at 5600 ms (600 < 1000) but lets one at
     * 6000 ms through (1000 >= 1000).
     */
    private val clickIntervalMillis = 1000L // 1 second

    init {
        setOnClickListener {
            if (isClickable) {
                lastClickTime = System.currentTimeMillis()
                performClick()
            }
        }
    }

    @Synchronized
    override fun isClickable(): Boolean {
        val currentTime = System.currentTimeMillis()
        return (currentTime - lastClickTime) >= clickIntervalMillis
    }

    @Synchronized
    override fun performClick(): Boolean {
        try {
            val activity = MyMainActivity.instance
            if (activity?.supportFragmentManager?.fragments?.isEmpty() == true) {
                return false
            }
        } catch (ex: Exception) {
            return false
        }
        val currentFragment: Fragment = try {
            val activity = MyMainActivity.instance ?: return false
            val fragments = activity.supportFragmentManager.fragments
            fragments.lastOrNull() ?: return false
        } catch (ex: Exception) {
            return false
        }

        // Clicks are ignored while a progress dialog is on top
        if (currentFragment is ProgressDialog) {
            return false
        }

        return if (System.currentTimeMillis() - lastClickTime >= clickIntervalMillis) {
            try {
                // Stamped before super.performClick, so the listener it fires sees isClickable
                // return false and does not call performClick again.
                lastClickTime = System.currentTimeMillis()
                super.performClick()
            } catch (ex: Exception) {
                false
            }
        } else {
            false
        }
    }

}
