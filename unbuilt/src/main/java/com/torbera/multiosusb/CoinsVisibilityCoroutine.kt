/*
 * Sets up the activity's coins area from a flag and a DialogHelper check. When flag is true and
 * DialogHelper.r() is true, the coins layout and both ad cards are hidden. Otherwise the coins
 * layout is shown, loads coins when clicked, and has its state refreshed.
 */
package com.torbera.multiosusb

import android.view.View
import androidx.cardview.widget.CardView
import com.torbera.commons.DialogHelper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

suspend fun coinsVisibilityCoroutine(activity: MainActivity, flag: Boolean) {
    if (flag) {
        if (DialogHelper.r()) {
            activity.coinsLayout.visibility = View.GONE
            activity.findViewById<CardView>(R.id.mrec_card_view).visibility = View.GONE
            activity.findViewById<CardView>(R.id.banner_card_view).visibility = View.GONE
        } else {
            activity.coinsLayout.visibility = View.VISIBLE
            activity.coinsLayout.setOnClickListener {
                // Each click launches its own coroutine in a new MainScope.
                MainScope().launch {
                    activity.loadCoins()
                }
            }

            activity.refreshCoinsState()
        }
    } else {
        activity.coinsLayout.visibility = View.VISIBLE

        activity.coinsLayout.setOnClickListener {
            MainScope().launch {
                activity.loadCoins()
            }
        }

        activity.refreshCoinsState()
    }
}
