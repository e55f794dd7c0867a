package com.torbera.commons

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

/**
 * A job's progress, shown in place of the main view while the job runs.
 */
class ProgressFragment(private val state: ProgressState = ProgressState()) :
    Fragment(R.layout.progress_view), ProgressDialogFragmentInterface by state {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        state.view = view
    }

    override fun onDestroyView() {
        state.view = null
        super.onDestroyView()
    }
}
