package com.torbera.commons

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * A screen of the main activity: it decides what back does, and holds its own child fragments.
 */
abstract class BaseFragment : Fragment() {
    /** True when back was handled. */
    open suspend fun onBackPressed(): Boolean = false

    /** The child fragment manager, or null once the fragment is no longer added. */
    fun getSafeFragmentManager(): FragmentManager? = if (isAdded) childFragmentManager else null
}
